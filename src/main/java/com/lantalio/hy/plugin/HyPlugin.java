/*
 * Lifecycle plus dispatch. handlerName tells a plugin that serves several names which one the page
 * called.
 */
package com.lantalio.hy.plugin;

/**
 * A native plugin that pages call by handler name. PluginManager creates it, calls onCreate once,
 * hands it each call, and calls onDestory when its project or the last project closes.
 */
public interface HyPlugin {
    void onCreate();

    void onDestory();

    void receiveJsMsg(JSResponse jsResponse, String handlerName);
}
