/*
 * All five methods are empty defaults, so a subclass overrides only the events it needs. Any
 * method it leaves alone keeps the no-op, false or null result. The FrameLayout argument is the
 * view the event came from.
 */
package com.lantalio.hy.hywebview.xwalk;

import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

/**
 * Base of HyCrossWebView's resource client for the Crosswalk view: load events and progress; it
 * overrides no url and serves no response, so the engine loads everything itself.
 */
public class XWalkResourceClient {
    public void onLoadStarted(FrameLayout view, String url) {
    }

    public void onLoadFinished(FrameLayout view, String url) {
    }

    public void onProgressChanged(FrameLayout view, int progressInPercent) {
    }

    public boolean shouldOverrideUrlLoading(FrameLayout view, String url) {
        return false;
    }

    public WebResourceResponse shouldInterceptLoadRequest(FrameLayout view, String url) {
        return null;
    }
}
