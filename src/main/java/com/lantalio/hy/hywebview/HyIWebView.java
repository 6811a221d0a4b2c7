/*
 * Declares the set of operations a web view implementation must offer: page loading, history
 * navigation, lifecycle calls, user agent and settings, the script bridge and request
 * interception, all without tying callers to one concrete engine. In this document HyWebView
 * implements it by forwarding each call to an inner HyIWebView, and HyPRWebView drives that object
 * through this interface.
 */
package com.lantalio.hy.hywebview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.filter.Intercepter;

import java.util.Map;

public interface HyIWebView {
    /**
     * Builds the view that is attached to a layout. HyWebView calls this on its inner
     * implementation with the hosting Activity and adds the result to itself, while its own
     * version just returns itself.
     */
    View createView(Activity activity);

    void loadUrl(String url);

    int getContentHeight();

    float getScale();

    String getTitle();

    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl);

    boolean canGoBack();

    void goBack();

    boolean canGoForward();

    void goForward();

    void clearHistory();

    void postUrl(String url, byte[] postData);

    void loadUrl(String url, Map<String, String> additionalHttpHeaders);

    void saveState(Bundle outState);

    void restoreState(Bundle savedInstanceStatet);

    void reload();

    void onResume();

    void onPause();

    void onDestory();

    boolean onNewIntent(Intent intent);

    void clearViewStatus();

    void addWebViewStateListener(WebViewStateListener webViewStateListener);

    void removeWebViewStateListener(WebViewStateListener webViewStateListener);

    /**
     * Returns the underlying rendering view, which can differ from the object implementing this
     * interface; HyWebView returns its inner view here rather than itself.
     */
    View getWebView();

    String getUserAgent();

    void setUserAgent(String userAgent);

    void appendUserAgent(String userAgent);

    String getUrl();

    void setDebugable(boolean xdebuggable);

    void setBackgoundColor(int color);

    void setCacheMode(int cacheMode);

    void setLayerType(int layerType, Paint paint);

    /**
     * 设置WebViewClient扩展
     */
    void setHyWebViewClient(Object wvclient);

    /**
     * 设置WebChromeClient扩展
     */
    void setHyWebViewChromeClient(Object cclient);

    /**
     * 添加jsInterface
     */
    void addJavascriptInterface(Object obj, String jsInterfaceName, HyPRWebView hyView);

    void setJavaScriptEnabled(boolean enable);

    /**
     * HyPRWebView passes the project's bridge, the script text it read from assets, and itself as
     * the owning view.
     */
    void setBridge(IBridge bridge, String jsString, HyPRWebView hyPRWebView);

    /**
     * HyPRWebView calls this again after every filter add or remove, each time passing the same
     * Intercepter instance.
     */
    void setIntercepter(Intercepter intercepter);
}
