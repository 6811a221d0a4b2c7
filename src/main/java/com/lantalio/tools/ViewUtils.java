/*
 * Passes straight through to the platform, whose View.generateViewId needs API level 17 or later.
 */
package com.lantalio.tools;

import android.view.View;

/**
 * View helpers.
 */
public class ViewUtils {
    /**
     * A fresh view id, unused by any other generated id.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
