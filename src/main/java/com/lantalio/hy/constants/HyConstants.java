/*
 * String constants; Bridge uses WEBVIEW_JS_BRIDGE as the JavaScript object it calls.
 */
package com.lantalio.hy.constants;

public class HyConstants {
    public static final String ASSETS_ROOT = "hybrid";
    public static final String WEBVIEW_JS_BRIDGE = "WebViewJavascriptBridge";
}
