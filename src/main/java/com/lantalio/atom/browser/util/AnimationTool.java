/*
 * Sets a slide-in-from-right enter and a slide-out-to-right exit, leaving the other activity
 * unanimated.
 */
package com.lantalio.atom.browser.util;

import android.app.Activity;

import com.lantalio.hy.R;

public class AnimationTool {
    public static void activityEnter(Activity act){
        act.overridePendingTransition(R.anim.atom_browser_slide_in_right, 0);

    }

    public static void activityExit(Activity act) {
        act.overridePendingTransition(0, R.anim.atom_browser_slide_out_right);
    }

}
