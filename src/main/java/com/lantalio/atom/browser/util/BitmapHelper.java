/*
 * Converts between the display-independent sizes used in code and screen pixels.
 */
package com.lantalio.atom.browser.util;

import android.content.Context;

/**
 * Size conversions for the container's views.
 */
public class BitmapHelper {

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dip at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
