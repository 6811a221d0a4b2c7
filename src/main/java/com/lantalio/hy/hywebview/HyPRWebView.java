/*
 * Wraps one HyWebView from an inflated layout together with a loading overlay and a
 * network-failure panel with a retry button, and exposes a guarded subset of the web view API. The
 * constructors run init, which wires the views, installs a state listener, sets debug mode and
 * user agent, reads the bridge script from assets and builds an Intercepter holding a default
 * filter; setProject must follow to attach the project's bridge and that script. Load calls record
 * the last non-javascript URL for crash reporting and sync cookies first. Once onDestory sets
 * isDestroy, the guarded navigation calls return early and getters return "" or false.
 */
package com.lantalio.hy.hywebview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.hy.DefaultFilter;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.R;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.context.HyIBaseContext;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.debug.DebugDefaultFilter;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.filter.Intercepter;
import com.lantalio.hy.log.CrashAppend;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.hy.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * 封装WebView的视图
 * HyIBaseContext必须在此接口中提供出来,可通过 setIBaseContext 进行设置 同时真实webview需要的数据也由此提供
 */
public class HyPRWebView extends FrameLayout implements
        View.OnClickListener,
        PullToRefreshBase.OnRefreshListener
{
    /**
     * Supplied by the host through setIBaseContext; this class only stores it and hands it back.
     */
    private HyIBaseContext hyIBaseContext;
    private Project project;
    private String initData;
    /**
     * Set once in init to the HyWebView found in the layout; every delegating call in this class
     * goes through it.
     */
    private HyIWebView hyWebView = null;
    /**
     * Asset path of the bridge script, joined with the platform file separator; it is read once,
     * in init.
     */
    private final String BRIDGE_JS_PATH = "hybrid" + File.separator
            + "android-bridge@19f17717dcabe6dfbdf0b81064c0dddd.js";
    /**
     * Text of the bridge asset; an empty string when the read fails, because getFromAssets catches
     * the error.
     */
    private String bridgeJs = null;

    private RelativeLayout netLoadingView;
    private Button retryBtn;
    private View netFailedView;
    private HyWebView hyPRView;
    /**
     * When false (after hideCustomView), load errors no longer show the failure panel and
     * onPageStopped calls the loading listener at once instead of waiting for the overlay.
     */
    private boolean enableCustomViewFlag = true;

    /**
     * Null until setProject runs; requestTo and sendTo do nothing while it is null.
     */
    private IBridge bridge = null;
    /**
     * One instance per view, created in init; addFilter and removeFilter change it and hand it to
     * the web view again.
     */
    private Intercepter intercepter;

    public HyPRWebView(Context context){
        super(context);
        init(context);
    }

    public HyPRWebView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public HyPRWebView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    public Project getProject(){
        return project;
    }

    /**
     * Order matters: the layout must be inflated before findViewById, and hyWebView must be
     * assigned before the listener, debug, user agent and filter calls, which all use it. Debug
     * mode follows ProjectManager's release flag, while the filter choice reads GlobalEnv and
     * DebugSettingHelper, so the debug filter wraps the default one only in a non-release
     * environment with the debug setting open.
     */
    public void init(Context ctx){
        inflate(ctx, R.layout.pub_hy_webview_layout, this);
        hyPRView = (HyWebView) findViewById(R.id.pub_hy_prview);
        setPullRefreshEnable(false);
        hyWebView = hyPRView;
        netLoadingView = (RelativeLayout) findViewById(R.id.pub_hy_llLoading);
        netFailedView = findViewById(R.id.pub_hy_ll_network_failed);
        retryBtn = (Button) findViewById(R.id.pub_hy_btn_retry);

        retryBtn.setOnClickListener(this);
        addWebViewStateListener(new DefaultWebViewStateListener());

        if(!ProjectManager.getInstance().isRelease()){
            setDebugable(true);
        }
        hyWebView.appendUserAgent(ProjectManager.getInstance().getUserAgent());
        bridgeJs = getFromAssets(ctx, BRIDGE_JS_PATH);
        hyWebView.setJavaScriptEnabled(true);

        intercepter = new Intercepter();
        if(GlobalEnv.getInstance().isRelease() || !DebugSettingHelper.isDebugOpen()){
            addFilter(new DefaultFilter());
        }else{
            addFilter(new DebugDefaultFilter(new DefaultFilter()));
        }

    }

    /**
     * Registers this view with the project (onDestory unregisters it), then passes the project's
     * bridge and the asset script to the web view. A null project throws at the first call.
     */
    public void setProject(Project project){
        this.project = project;
        project.addHyPRWebView(this);
        bridge = this.project.getBridge();
        hyWebView.setBridge(bridge, bridgeJs, this);
    }

    public void setIBaseContext(HyIBaseContext ibasecontext){
        hyIBaseContext = ibasecontext;
    }

    /**
     * Returns "" after destruction instead of reaching into the destroyed web view.
     */
    public String getTitle(){
        return isDestroy ? "" : hyWebView.getTitle();
    }

    public HyIBaseContext getIBaseContext(){
        return hyIBaseContext;
    }

    public String getInitData(){
        return initData;
    }

    public void setInitData(String data){
        initData = data;
    }

    public void setLoadingListener(ILoadingListener listener){
        loadingListener = listener;
    }

    public void setUserAgent(String ua){
        hyWebView.setUserAgent(ua);
    }

    /**
     * Turns both overlays off; nothing in this class sets the flag back to true.
     */
    public void hideCustomView(){
        enableCustomViewFlag = false;
        netLoadingView.setVisibility(View.GONE);
        netFailedView.setVisibility(View.GONE);
    }

    /**
     * Colors both the inner web view and this container so no other color shows around the page.
     */
    public void setHyBackgroundColor(int color){
        hyWebView.setBackgoundColor(color);
        setBackgroundColor(color);
    }

    /**
     * Reads the asset line by line and appends "\n" after each line, so a file holding "a" and "b"
     * on two lines yields "a\nb\n" whether or not it ended with a newline. Any exception is
     * printed and the text gathered so far is returned.
     */
    private String getFromAssets(Context context, String fileName){
        StringBuilder result = new StringBuilder();
        try{
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while((line = bufReader.readLine()) != null){
                result.append(line);
                result.append("\n");
            }
            bufReader.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Last non-javascript URL given to loadUrl or postUrl; onDestory removes it from the crash
     * log.
     */
    private String url = null;

    /**
     * URLs starting with "javascript" (for example "javascript:foo()") run script in the current
     * page, so they neither replace the tracked URL nor trigger a cookie sync; any other URL is
     * recorded for crash logs and cookies are synced before loading. A null url throws at
     * startsWith.
     */
    public void loadUrl(String url){
        if(isDestroy || hyWebView == null)
            return;

        if(!url.startsWith("javascript")){
            this.url = url;
            CrashAppend.instance().setUrl(url);
            HyWebSynCookieUtil.synCookie();
        }
        hyWebView.loadUrl(url);
    }

    /**
     * Same URL tracking and cookie sync as loadUrl, then sends postData as the request body.
     */
    public void postUrl(String url, byte[] postData){
        if(isDestroy || hyWebView == null)
            return;
        if(!url.startsWith("javascript")){
            this.url = url;
            CrashAppend.instance().setUrl(url);
            HyWebSynCookieUtil.synCookie();
        }
        hyWebView.postUrl(url, postData);
    }

    /**
     * The same Intercepter is set again after each change so the web view always holds the current
     * filter list.
     */
    public void addFilter(IFilter filter){
        intercepter.addFilter(filter);
        hyWebView.setIntercepter(intercepter);
    }

    public void removeFilter(IFilter filter){
        intercepter.removeFilter(filter);
        hyWebView.setIntercepter(intercepter);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl){
        if(isDestroy)
            return;
        hyWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
    }

    public void setDebugable(boolean isdebug){
        hyWebView.setDebugable(isdebug);
    }

    public void reload(){
        if(isDestroy)
            return;
        hyWebView.reload();
    }

    public boolean canGoBack(){
        return isDestroy ? false : hyWebView.canGoBack();
    }

    public void goBack(){
        if(isDestroy)
            return;
        hyWebView.goBack();
    }

    public boolean canGoForward(){
        return isDestroy ? false : hyWebView.canGoForward();
    }

    public void goForward(){
        if(isDestroy)
            return;
        hyWebView.goForward();
    }

    @Override
    public void setLayerType(int layerType, Paint paint){
        hyWebView.setLayerType(layerType, paint);
    }

    public void setCacheMode(int cacheMode){
        hyWebView.setCacheMode(cacheMode);
    }

    /**
     * 切记销毁webview
     */
    private boolean isDestroy = false;

    /**
     * A second call returns at once. Stops cookie sync, drops this view's URL from the crash log,
     * unregisters from the project, removes the child views and then destroys the inner web view;
     * afterwards only the methods that check isDestroy become no-ops.
     */
    public void onDestory(){
        if(isDestroy)
            return;
        isDestroy = true;
        CookieSyncManager.getInstance().stopSync();
        CrashAppend.instance().removeUrl(url);
        if(project != null){
            project.removeHyPRWebView(this);
        }
        removeAllViews();
        hyWebView.onDestory();
    }

    public boolean onNewIntent(Intent intent){
        // HyWebView answers false here without asking its inner implementation.
        return hyWebView.onNewIntent(intent);
    }

    public void clearViewState(){
        hyWebView.clearViewStatus();
    }

    public void addWebViewStateListener(WebViewStateListener listener){
        hyWebView.addWebViewStateListener(listener);
    }

    public void removeWebViewStateListener(WebViewStateListener listener){
        hyWebView.removeWebViewStateListener(listener);
    }

    public void appendUserAgent(String userAgent){
        hyWebView.appendUserAgent(userAgent);
    }

    public String getUrl(){
        return hyWebView.getUrl();
    }

    /**
     * Forwards to the project's bridge with the hyView argument, not necessarily this instance.
     */
    public void requestTo(String apiName, HyPRWebView hyView, INativeResponse nativeResponse, JSONObject parameters){
        if(bridge != null){
            bridge.requestTo(apiName, hyView, nativeResponse, parameters);
        }
    }

    public void sendTo(HyPRWebView hyView, String apiName, JSONObject parameters){
        if(bridge != null){
            bridge.sendTo(hyView, apiName, parameters);
        }
    }

    /**
     * Its onEnd is called when a page stops: 200 ms later when the loading overlay was showing, or
     * at once when custom views are off.
     */
    private ILoadingListener loadingListener = null;

    public void setPullRefreshEnable(boolean enable){
    }

    @Override
    public void onClick(View v){
        // Retry acts only for the retry button and only while the network is connected; otherwise
        // the failure panel stays. If the first stopped URL is known and differs from the last
        // failing URL, reloading suffices; otherwise the web view's current URL is loaded again.
        // Example: origin "a", failing "b" reloads; failing "a" calls loadUrl(getUrl()).
        if((v == retryBtn) && NetworkUtil.isConnected(v.getContext())){
            netLoadingView.setVisibility(View.VISIBLE);
            netFailedView.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(originUrl) && !originUrl.equalsIgnoreCase(currFailingUrl)){
                hyWebView.reload();
            }else{
                hyWebView.loadUrl(hyWebView.getUrl());
            }
        }
    }

    /**
     * Taken from the first onPageStopped that finds it empty; once non-empty it is not changed.
     */
    private String originUrl;
    /**
     * Set by onReceivedError and reset to "" at each onPageStarted, so it names a failure of the
     * current load.
     */
    private String currFailingUrl;

    /**
     * Installed in init; keeps the retry state and the overlays in step with page events.
     */
    private class DefaultWebViewStateListener implements WebViewStateListener
    {
        @Override
        public void onPageStarted(final View webView, String url){
            currFailingUrl = "";
        }

        @Override
        public void onPageStopped(final View webView, String url){
            // Comparisons ignore case; when the page that stopped is both the origin page and the
            // one that just failed, history is cleared.
            if(TextUtils.isEmpty(originUrl)){
                originUrl = url;
            }
            if(!TextUtils.isEmpty(url) && url.equalsIgnoreCase(originUrl)
                    && url.equalsIgnoreCase(currFailingUrl)){
                hyWebView.clearHistory();
            }

            // new Handler() uses the calling thread's looper, so the overlay is hidden and onEnd
            // fires on that thread 200 ms later.
            if(netLoadingView.getVisibility() == View.VISIBLE){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run(){
                        netLoadingView.setVisibility(View.GONE);
                        if(loadingListener != null){
                            loadingListener.onEnd();
                        }
                    }
                }, 200);
            }

            if(!enableCustomViewFlag && loadingListener != null){
                loadingListener.onEnd();
            }
        }

        @Override
        public void onJsPrompt(View webView, String message){
        }

        /**
         * 给予错误重试的判断
         */
        @Override
        public void onReceivedError(View view, int errorCode, String description, String failingUrl){
            // Records the failing URL for onClick and onPageStopped to compare; the panel is shown
            // only while custom views are enabled.
            currFailingUrl = failingUrl;
            if(enableCustomViewFlag){
                netFailedView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedTitle(View webView, String title){
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase pullToRefreshBase){
        // Pull-to-refresh reloads the inner web view directly, without the isDestroy check that
        // reload() makes.
        hyWebView.reload();
    }

}
