/*
 * All three methods are empty defaults for a subclass to override. Returning false from
 * onJavascriptModalDialog means this client did not take the dialog, so its result object goes
 * unused here.
 */
package com.lantalio.hy.hywebview.xwalk;

import android.widget.FrameLayout;

/**
 * Base of HyCrossWebView's UI client for the Crosswalk view: page start and stop, and script
 * dialogs, which it leaves to the engine.
 */
public class XWalkUIClient {
    public boolean onJavascriptModalDialog(FrameLayout view, int type, String url, String message,
                                           String defaultValue, XWalkJavascriptResult result) {
        return false;
    }

    public void onPageLoadStarted(FrameLayout view, String url) {
    }

    public void onPageLoadStopped(FrameLayout view, String url, int status) {
    }
}
