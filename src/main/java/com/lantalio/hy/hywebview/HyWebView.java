/*
 * Adapts an inner HyAndroidWebView into a FrameLayout that can sit in a layout: init builds the
 * real view from the hosting Activity, makes touches pull focus back to it, and adds it to fill
 * the frame. The HyIWebView calls are forwarded unchanged to that inner implementation, so
 * behavior comes from HyAndroidWebView; the exceptions are createView, which returns this frame,
 * getWebView, which returns the inner view, and onNewIntent, which returns false. HyPRWebView
 * obtains it from its layout.
 */
package com.lantalio.hy.hywebview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.filter.Intercepter;
import com.lantalio.storage.Storage;

import java.util.Map;

/**
 * WebView的实体类
 */
class HyWebView extends FrameLayout implements HyIWebView
{
    /**
     * Inner implementation that receives the forwarded calls; created once in init.
     */
    private HyIWebView oriWebView = null;
    /**
     * View built by oriWebView and the only child this frame adds.
     */
    private View realView = null;
    private static Storage storage;

    public HyWebView(Context context){
        super(context);
        init(context);
    }

    public HyWebView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public HyWebView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The context must be an Activity; any other context makes the cast throw ClassCastException,
     * including when the layout is inflated with one.
     */
    private void init(Context context){
        Activity activity = (Activity) context;
        oriWebView = new HyAndroidWebView();
        realView = oriWebView.createView(activity);
        // Takes focus at creation so the page can receive input without a first tap.
        realView.requestFocus(View.FOCUS_DOWN);
        realView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event){

                // On press and release the view takes focus back if it lost it, so inputs in the
                // page can get keyboard input; returning false lets the view still handle the
                // touch for scrolling and clicks.
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if(!v.hasFocus()){
                            v.requestFocus();
                        }
                        break;
                }

                return false;
            }
        });
        addView(realView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Reports the inner view's scroll because the frame itself does not scroll.
     */
    public int getWebViewScrollY(){
        return realView.getScrollY();
    }

    /**
     * TargetApi only tells lint this method may use KITKAT APIs; the version handling itself is
     * left to the inner implementation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void setDebugable(boolean flag){
        oriWebView.setDebugable(flag);
    }

    @Override
    public void setLayerType(int layerType, Paint paint){
        oriWebView.setLayerType(layerType, paint);
    }

    @Override
    public View createView(Activity activity){
        return this;
    }

    @Override
    public void loadUrl(String url){
        oriWebView.loadUrl(url);
    }

    @Override
    public String getTitle(){
        return oriWebView.getTitle();
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl){
        oriWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
    }

    @Override
    public boolean canGoBack(){
        return oriWebView.canGoBack();
    }

    @Override
    public void goBack(){
        oriWebView.goBack();
    }

    @Override
    public boolean canGoForward(){
        return oriWebView.canGoForward();
    }

    @Override
    public void goForward(){
        oriWebView.goForward();
    }

    @Override
    public void setHyWebViewClient(Object wvclient){
        oriWebView.setHyWebViewClient(wvclient);
    }

    @Override
    public void setHyWebViewChromeClient(Object cclient){
        oriWebView.setHyWebViewChromeClient(cclient);
    }

    @Override
    public void addJavascriptInterface(Object obj, String jsInterfaceName, HyPRWebView hyView){
        oriWebView.addJavascriptInterface(obj, jsInterfaceName, hyView);
    }

    @Override
    public void setJavaScriptEnabled(boolean enable){
        oriWebView.setJavaScriptEnabled(enable);
    }

    @Override
    public void setCacheMode(int cacheMode){
        oriWebView.setCacheMode(cacheMode);
    }

    @Override
    public View getWebView(){
        return realView;
    }

    @Override
    public int getContentHeight(){
        return oriWebView.getContentHeight();
    }

    @Override
    public float getScale(){
        return oriWebView.getScale();
    }

    @Override
    public void clearHistory(){
        oriWebView.clearHistory();
    }

    @Override
    public void postUrl(String url, byte[] postData){
        oriWebView.postUrl(url, postData);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders){
        oriWebView.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void restoreState(Bundle savedInstanceState){
        oriWebView.restoreState(savedInstanceState);
    }

    @Override
    public void saveState(Bundle outState){
        oriWebView.saveState(outState);
    }

    @Override
    public void reload(){
        oriWebView.reload();
    }

    @Override
    public void onResume(){
        oriWebView.onResume();
    }

    @Override
    public void onPause(){
        oriWebView.onPause();
    }

    @Override
    public void clearViewStatus(){
        oriWebView.clearViewStatus();
    }

    @Override
    public void setBridge(IBridge bridge, String jsString, HyPRWebView hyPRWebView){
        oriWebView.setBridge(bridge, jsString, hyPRWebView);
    }

    @Override
    public void setIntercepter(Intercepter intercepter){
        oriWebView.setIntercepter(intercepter);
    }

    @Override
    public void removeWebViewStateListener(WebViewStateListener webViewStateListener){
        oriWebView.removeWebViewStateListener(webViewStateListener);
    }

    @Override
    public void addWebViewStateListener(WebViewStateListener webViewStateListener){
        oriWebView.addWebViewStateListener(webViewStateListener);
    }

    @Override
    public String getUserAgent(){
        return oriWebView.getUserAgent();
    }

    @Override
    public void setUserAgent(String userAgent){
        oriWebView.setUserAgent(userAgent);
    }

    @Override
    public void appendUserAgent(String userAgent){
        oriWebView.appendUserAgent(userAgent);
    }

    @Override
    public String getUrl(){
        return oriWebView.getUrl();
    }

    @Override
    public void setBackgoundColor(int color){
        oriWebView.setBackgoundColor(color);
    }

    @Override
    public void onDestory(){
        oriWebView.onDestory();
    }

    @Override
    public boolean onNewIntent(Intent intent){
        return false;
    }

}
