/*
 * Reports page events from the web engine.
 */
package com.lantalio.hy.context;

import android.view.View;

/**
 * Hears the web engine's page events: start, stop, a prompt that is not a bridge message, a load
 * error and a received title.
 */
public interface WebViewStateListener {
    /**
     * Each callback receives the web view as a plain View, so a listener can be used with any
     * engine view.
     */
    void onPageStarted(View webView, String url);

    void onPageStopped(View webView, String url);

    /**
     * Only gets prompts that the bridge did not take as its own messages.
     */
    void onJsPrompt(View webView, String message);

    void onReceivedError(View webView, int errorCode, String description, String failingUrl);

    void onReceivedTitle(View webView, String title);
}
