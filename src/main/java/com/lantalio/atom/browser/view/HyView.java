/*
 * Builds a hybrid page screen: a title container stacked above a hybrid web view, plus a close
 * button that is hidden at first. `build` prepares the page info and then chooses one of two
 * paths. If the params carry a `QWebInfo`, it uses a `QWebPatch` with an inflated title. Otherwise
 * it parses a title view from the params. `loadUrl` must follow `build`, and it either delegates
 * to the patch or loads `pageInfo.url` directly. Page events reach `receive`; show/hide callbacks
 * are forwarded to the patch, to the page through `requestTo`, and to registered listeners. Two
 * URL filters are installed: one hands back-to-origin links to the scheme dispatcher, and the
 * other answers `cutorderapp` links with a location callback.
 */
package com.lantalio.atom.browser.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.lantalio.atom.browser.HyActivityManager;
import com.lantalio.atom.browser.HyWebBaseActivity;
import com.lantalio.atom.browser.model.PageInfo;
import com.lantalio.atom.browser.model.QWebInfo;
import com.lantalio.atom.browser.patch.QWebPatch;
import com.lantalio.atom.browser.util.BitmapHelper;
import com.lantalio.atom.browser.view.title.ITitleView;
import com.lantalio.atom.browser.view.title.ParseTitleView;
import com.lantalio.atom.browser.view.title.TitleListener;
import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.R;
import com.lantalio.hy.context.HyIBaseContext;
import com.lantalio.hy.context.HyStatusListener;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.hywebview.ILoadingListener;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.util.LogTool;
import com.lantalio.hy.util.QunarWebResourceResponse;
import com.lantalio.tools.ViewUtils;
import com.lantalio.tools.log.QLog;
import com.vallalia.wagon.qlocation.QunarLocation;
import com.vallalia.wagon.qlocation.QunarLocationHandler;

import java.util.ArrayList;

public class HyView extends RelativeLayout implements HyIBaseContext {

    /**
     * Hosting activity, taken from the constructor's context by a cast in `init`, so building this
     * view with any other `Context` throws `ClassCastException`.
     */
    private HyWebBaseActivity act;
    private PageInfo pageInfo;
    private HyPRWebView webView;
    private RelativeLayout titleContainer;
    /**
     * Non-null only when `build` found a `QWebInfo` in the page params; its presence switches
     * `loadUrl`, `canGoBack` and the lifecycle calls to the patch.
     */
    private QWebPatch qWebPatch;
    /**
     * Assigned only by `setTitle(ITitleView, String)`, so it stays null on the patch path and
     * `navigation.refresh` and `onPageStopped` then do nothing with it.
     */
    private ITitleView iTitleView;
    private final String DEFAULT_URL = "http://touch.portal.example";
    private final String DEFAULT_NAME = "HyView";
    /**
     * Receives show/hide and activity-result callbacks in registration order; being a list, it
     * accepts the same listener twice, and unregister removes only the first match.
     */
    private ArrayList<HyStatusListener> hyStatusListeners = new ArrayList<HyStatusListener>();
    private ImageView btnClose;
    /**
     * Created only for the `navibar-transparent` title type, as a full-size overlay above the web
     * view.
     */
    private FrameLayout transparentTitleLayout = null;

    public HyView(final Context context) {
        super(context);
        init(context);
    }

    public HyView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HyView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(final Context context) {
        act = (HyWebBaseActivity) context;

        titleContainer = new RelativeLayout(context);
        // A generated id is needed so the web view's `BELOW` rule can reference the title
        // container.
        titleContainer.setId(ViewUtils.generateViewId());
        LayoutParams titleContainerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(titleContainer, titleContainerParams);

        webView = new HyPRWebView(context);
        LayoutParams webViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // While the wrap-content title container is empty, the web view effectively starts at the
        // top of this layout.
        webViewParams.addRule(BELOW, titleContainer.getId());
        addView(webView, webViewParams);

        // The 50dp close button is added last with no position rules, so it sits at the top-left
        // above the web view; it becomes visible only when a title view is absent.
        btnClose = new ImageView(context);
        LayoutParams btnParams = new LayoutParams(BitmapHelper.dip2px(getContext(),50), BitmapHelper.dip2px(getContext(),50));
        btnClose.setScaleType(ImageView.ScaleType.CENTER);
        btnClose.setImageResource(R.drawable.atom_browser_titlebar_round_back);
        btnClose.setVisibility(View.GONE);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                act.finish();
            }
        });
        addView(btnClose, btnParams);

        // Registering this view as the base context is what routes page events to `receive` and
        // status-listener registration here.
        webView.setIBaseContext(this);
        webView.setLoadingListener(new MyLoadingListener());
        webView.addWebViewStateListener(new HyWebViewStateListener());

        addFilter(new HyFilter());
        addFilter(new CutOrderApi(webView));
    }

    /**
     * Reads `type` from the params JSON. When the parsed title has a view, it hides the close
     * button and attaches the title at 50dp high, either inside a new transparent overlay or in
     * the title container, which pushes the web view down. Without a view, the close button is
     * shown as the way to leave the page.
     */
    private void setTitle(ITitleView iTitleView, String params) {
        JSONObject object = (JSONObject) JSONObject.parse(params);
        String type = object.getString("type");
        HyView.this.iTitleView = iTitleView;
        View view = iTitleView.getTitleView();
        if (view != null) {
            btnClose.setVisibility(GONE);
            LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, BitmapHelper.dip2px(getContext(),50));
            if ("navibar-transparent".equals(type)) {
                transparentTitleLayout = new FrameLayout(act);
                LayoutParams transparentTitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // Added after the web view, so the overlay draws on top of page content while the
                // web view keeps its full height because the title container stays empty.
                addView(transparentTitleLayout,transparentTitleParams);
                transparentTitleLayout.addView(view, titleParams);
            } else {
                titleContainer.addView(view, titleParams);
            }
        } else {
            btnClose.setVisibility(VISIBLE);
        }
    }

    /**
     * Used only on the patch path, for the inflated browser title layout.
     */
    private void setTitle(View view) {
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, BitmapHelper.dip2px(getContext(),50));
        titleContainer.addView(view, titleParams);
    }

    /**
     * Any parse exception or null result falls back to the no-argument `ParseTitleView.start`. The
     * click listener is attached to whichever view results.
     */
    public ITitleView getITitleView(final String titleInfos) {
        ITitleView iTitleView = null;
        ParseTitleView parseTitleView = new ParseTitleView();
        try {
            iTitleView = parseTitleView.start(act, (JSONObject) JSONObject.parse(titleInfos));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (iTitleView == null) {
            iTitleView = parseTitleView.start(act);
        }
        iTitleView.setTitleListener(new MyTitleListener());
        return iTitleView;
    }

    class MyTitleListener implements TitleListener {
        @Override
        public void onClick(JSONObject info) {
            // Clicks on the `share` button are not forwarded; every other click is sent to the
            // page as `navigation.click` with the click info as data.
            String button = info.getString("button");
            if(!"share".equals(button)){
                requestTo("navigation.click", webView, null, info);
            }
        }
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public void setInitData(String initData) {
        webView.setInitData(initData);
    }

    /**
     * For example, a URL containing `type=tran` makes the params' `type` become
     * `navibar-transparent` and the title an overlay; any other URL gets `navibar-none`. The `put`
     * overrides any `type` already present in the params.
     */
    public void build(PageInfo pageInfo) {
        setPageInfo(pageInfo);

        QWebInfo qWebInfo = checkPageInfo(pageInfo);
        if (qWebInfo != null) {
            View view = View.inflate(getContext(), R.layout.atom_browser_layout_title_browser, null);
            setTitle(view);
            qWebPatch = new QWebPatch(this, qWebInfo);

        } else {
            String url = pageInfo.url;
            LogTool.i("TEST","url="+url);
            // This is a substring test, so a URL holding `type=transparent` also matches.
            if (url.contains("type=tran")) {
              JSONObject object = (JSONObject) JSONObject.parse(pageInfo.params);
                object.put("type","navibar-transparent");
              String params = object.toString();
              setTitle(getITitleView(params),params);
            } else {
              JSONObject object = (JSONObject) JSONObject.parse(pageInfo.params);
                object.put("type","navibar-none");
              String params = object.toString();
              setTitle(getITitleView(params),params);
            }
        }
    }

    /**
     * Returns null when the params lack the `QWebInfo.TAG` key, hold an empty string there, or
     * fail to parse; parse errors are only logged.
     */
    private QWebInfo checkPageInfo(PageInfo pageInfo) {
        QWebInfo qwebInfo = null;
        try {
            JSONObject params = (JSONObject) JSONObject.parse(pageInfo.params);
            String qWebInfoStr = params.getString(QWebInfo.TAG);
            if (!TextUtils.isEmpty(qWebInfoStr)) {
                qwebInfo = JSONObject.parseObject(qWebInfoStr, QWebInfo.class);
            }
        } catch(Exception e) {
            QLog.e(e);
        }
        return qwebInfo;
    }

    /**
     * Mutates the caller's `PageInfo`, filling an empty name or URL with the defaults, and binds
     * the web view to the project looked up by `hybridId`.
     */
    private void setPageInfo(PageInfo pageInfo) {
        if (TextUtils.isEmpty(pageInfo.name)) {
            pageInfo.name = DEFAULT_NAME;
        }
        if (TextUtils.isEmpty(pageInfo.url)) {
            pageInfo.url = DEFAULT_URL;
        }
        this.pageInfo = pageInfo;
        webView.setProject(ProjectManager.getInstance().getProject(pageInfo.hybridId));
    }

    public String getName() {
        return pageInfo.name;
    }

    public String getUrl() {
        return pageInfo.url;
    }

    /**
     * Relies on `build` having run, since it reads `qWebPatch` and `pageInfo`.
     */
    public void loadUrl() {
        if(qWebPatch != null) {
            qWebPatch.doOpenUrl();
        } else {
            webView.loadUrl(pageInfo.url);
        }
    }

    public HyPRWebView getHyPRWebView() {
        return webView;
    }

    public void addFilter(final IFilter filter) {
        webView.addFilter(filter);
    }

    public void removeFilter(final IFilter filter) {
        webView.removeFilter(filter);
    }

    @Override
    public void receive(String event, Object data) {
        // Dispatches page-originated events; unknown events are ignored.
        if ("navigation.refresh".equals(event)) {
            if (data != null && data instanceof JSONObject) {
                if(iTitleView != null) {
                    iTitleView.refresh((JSONObject) data);
                }
            }
        } else if (event.equals("webview.open")) {
            if (data != null && data instanceof JSONObject) {
                act.openWebView(((JSONObject) data).toJSONString());
            }
        } else if (event.equals("webview.back")) {
            // For a back request with no name, `act.goBack` receives `resultData`, which may be
            // null. With a name, the manager returns to that named web view with the result as a
            // JSON string, or `""` when absent. Malformed data is swallowed and falls through to a
            // plain back.
            String name = null;
            JSONObject resultData = null;
            try {
                if (null != data && (data instanceof JSONObject)) {
                    JSONObject json = (JSONObject) data;
                    name = json.getString("name");
                    resultData = json.getJSONObject("data");
                }
            } catch (final Exception e) {
            }

            if (TextUtils.isEmpty(name)) {
                act.goBack(resultData);
            } else {
                HyActivityManager.getInstance().backToWebViewByName(act, name, resultData == null ? "" : resultData.toJSONString());
            }
        } else if (event.equals("webview.attribute")) {
            // Only a non-empty `name` replaces the page name, so `getName` never reports an empty
            // value set here.
            if (data != null && data instanceof JSONObject) {
                if (((JSONObject) data).containsKey("name")) {
                    String name = ((JSONObject) data).getString("name");
                    if (!TextUtils.isEmpty(name))
                        pageInfo.name = name;
                }
            }
        }
    }

    /**
     * Also reached automatically when loading ends, through `MyLoadingListener`.
     */
    public void onBeforeShow() {
        requestTo("webview.onBeforeShow", webView, null, null);
        for(HyStatusListener hyStatusListener : hyStatusListeners) {
            hyStatusListener.onBeforeShow();
        }
    }

    /**
     * The patch resumes before the page and the listeners hear `onShow`.
     */
    public void onShow() {
        if (qWebPatch != null) {
            qWebPatch.onResume();
        }
        requestTo("webview.onShow", webView, null, null);
        for(HyStatusListener hyStatusListener : hyStatusListeners) {
            hyStatusListener.onShow();
        }
    }

    public void onBeforeHide() {
        requestTo("webview.onBeforeHide", webView, null, null);
        for(HyStatusListener hyStatusListener : hyStatusListeners) {
            hyStatusListener.onBeforeHide();
        }
    }

    /**
     * The patch pauses before the page and the listeners are told about the hide.
     */
    public void onHide() {
        if (qWebPatch != null) {
            qWebPatch.onPause();
        }
        requestTo("webview.onHide", webView, null, null);
        for(HyStatusListener hyStatusListener : hyStatusListeners) {
            hyStatusListener.onHide();
        }
    }

    /**
     * Without a patch, back navigation is never claimed by this view.
     */
    public boolean canGoBack() {
        if (qWebPatch != null) {
            return qWebPatch.canGoBack();
        } else {
            return false;
        }
    }

    /**
     * Releases the patch before the web view.
     */
    public void onDestroy() {
        if (qWebPatch != null) {
            qWebPatch.onDestroy();
        }
        webView.onDestory();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (qWebPatch != null) {
            qWebPatch.onActivityResult(requestCode, resultCode, data);
        }
        for(HyStatusListener hyStatusListener : hyStatusListeners) {
            hyStatusListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void registerActivityStatusListener(HyStatusListener listener) {
        hyStatusListeners.add(listener);
    }

    @Override
    public void unregisterActivityStatusListener(HyStatusListener listener) {
        hyStatusListeners.remove(listener);
    }

    /**
     * Both helpers route through this view's own web view, with `target` naming the receiving web
     * view.
     */
    public void requestTo(String event, HyPRWebView target, INativeResponse response, JSONObject data) {
        webView.requestTo(event, target, response, data);
    }

    public void sendTo(HyPRWebView target, String event, JSONObject data) {
        webView.sendTo(target, event, data);
    }

    /**
     * Consumes a URL (returns true) only when its `hybrid_back_to_origin` query parameter equals
     * `true`, ignoring case, and then hands it to the scheme dispatcher. An opaque URI such as
     * `mailto:x` makes `getQueryParameter` throw `UnsupportedOperationException`, which is caught
     * and yields false.
     */
    private class HyFilter implements IFilter {

        @Override
        public boolean shouldOverrideUrlLoading(View webView, final String url) {
            boolean result = true;
            try {
                Uri uri = Uri.parse(url);
                String param = uri.getQueryParameter("hybrid_back_to_origin");
                if ("true".equalsIgnoreCase(param)) {
                    // schema 跳转
                    SchemeDispatcher.sendScheme(webView.getContext(), url, true);
                } else {
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        public QunarWebResourceResponse shouldInterceptRequest(View webView, String url, String sourceUrl) {
            // Returning null leaves the request to normal loading.
            return null;
        }
    }

    /**
     * Loading end triggers both show phases, in order.
     */
    class MyLoadingListener implements ILoadingListener {

        @Override
        public void onEnd() {
            onBeforeShow();
            onShow();
        }

    }

    /**
     * Handles URLs with the `cutorderapp` scheme. It records their `version`, requests a location
     * update with itself as handler, and later pushes the result to the page through JavaScript.
     */
    public class CutOrderApi implements IFilter, QunarLocationHandler {

        HyPRWebView mWebView;
        String version;

        public CutOrderApi(HyPRWebView webview) {
            mWebView = webview;
        }

        @Override
        public boolean shouldOverrideUrlLoading(View webView, String url) {
            Uri uri = Uri.parse(url);
            if ("cutorderapp".equalsIgnoreCase(uri.getScheme())) {
                // A single field holds the version, so a later request overwrites it before an
                // earlier location update arrives.
                version = uri.getQueryParameter("version");
                QunarLocation.getInstance().updateLocation(this);
                return true;
            } else {
                return false;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public QunarWebResourceResponse shouldInterceptRequest(View webView, String url, String sourceUrl) {
            return null;
        }

        @Override
        public void onLocationUpdated(BDLocation location) {
            // With an empty city, the address is a fallback text built from latitude and
            // longitude; otherwise it concatenates city, district and street with no separators.
            JSONObject result = new JSONObject();
            try {
                String address;
                if (TextUtils.isEmpty(location.getCity())) {
                    address = "定位成功(" + location.getLatitude() + "," + location.getLongitude() + "), 未知地址";
                } else {
                    address = location.getCity() + location.getDistrict() + location.getStreet();
                }
                result.put("address", address);
                result.put("version", version);
                callBack("/getLocation", result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * For example, `{"address":"A","version":"2"}` gains `"pathname":"/getLocation"` and runs
         * as `javascript:window.nativeCallback({...})`.
         */
        private void callBack(String pathName, JSONObject result) {
            try {
                result.put("pathname", pathName);
                String jsString = "window.nativeCallback(" + result.toString() + ")";
                runJS(jsString);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Executes script by loading a `javascript:` URL in the stored web view; nothing runs when
         * none was given.
         */
        public void runJS(String jsCode) {
            if (mWebView != null) {
                mWebView.loadUrl("javascript:" + jsCode);
            }
        }
    }

    /**
     * Tracks whether the current load has hit an error: `onPageStarted` sets the flag and
     * `onReceivedError` clears it.
     */
    private class HyWebViewStateListener implements WebViewStateListener{

        private boolean loadSuccFlag;

        @Override
        public void onPageStarted(View webView, String url) {
            this.loadSuccFlag = true;
        }

        @Override
        public void onPageStopped(View webView, String url) {
            if(this.loadSuccFlag) {
                if (iTitleView != null) {
                    // A null title view means `setTitle` showed the close button; after a load
                    // that finishes without error, the button is hidden 200ms later.
                    if(iTitleView.getTitleView() == null && btnClose.getVisibility() == VISIBLE) {
                        HyView.this.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnClose.setVisibility(GONE);
                            }
                        },200);
                    }
                }
            }
        }

        @Override
        public void onJsPrompt(View webView, String messgae) {
        }

        @Override
        public void onReceivedTitle(View webView, String title) {

        }

        @Override
        public void onReceivedError(View webView, int errorCode,
                                    String description, final String failingUrl) {
            this.loadSuccFlag = false;
        }
    }

}
