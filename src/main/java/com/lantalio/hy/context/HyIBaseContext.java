/*
 * Declares what a web view's host must offer to plugins and listeners.
 */
package com.lantalio.hy.context;

import android.content.Intent;

/**
 * The host of a HyPRWebView: takes events from plugins (such as "webview.open" or
 * "webview.attribute"), activity results, and listeners for the activity's status.
 */
public interface HyIBaseContext {
    /**
     * Takes a named event from a plugin, with a payload whose type depends on the event.
     */
    void receive(String event, Object data);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Listeners registered here get the status callbacks of HyStatusListener.
     */
    void registerActivityStatusListener(HyStatusListener listener);

    void unregisterActivityStatusListener(HyStatusListener listener);
}
