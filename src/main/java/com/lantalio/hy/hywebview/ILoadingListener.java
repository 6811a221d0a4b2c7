/*
 * A callback with one method and no arguments, fired when a page load ends.
 */
package com.lantalio.hy.hywebview;

/**
 * Told by HyPRWebView when a page has finished loading.
 */
public interface ILoadingListener {
    void onEnd();
}
