/*
 * Wraps an Android WebView behind HyIWebView. createView builds and configures the view, then
 * installs the chrome client, the page client and a download handler; most other methods pass
 * straight through to the WebView. The two inner clients send page events to the shared listeners
 * list and drive JsInjector. JsInjector is created by setBridge and uses a status field to track
 * whether the bridge script has been injected into the current page. Page script reaches the
 * bridge either through the ExposedJsApi object, registered on API 17 and up, or through prompt
 * messages that JsInjector recognises. setBridge must run after createView, because it registers
 * on the WebView.
 */
package com.lantalio.hy.hywebview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.filter.Intercepter;
import com.lantalio.hy.util.LogTool;
import com.lantalio.hy.util.QunarWebResourceResponse;
import com.lantalio.tools.log.QLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HyAndroidWebView 封装web组件
 * <p/>
 * 1、支持本地js注入 2、debug时支持在浏览器内调试
 *
 */
class HyAndroidWebView implements HyIWebView {

    /**
     * Created only in createView. Every forwarding method except clearViewStatus and onDestory
     * uses it without a null check, so none of them may run before createView.
     */
    private WebView oriWebView = null;
    private IBridge ibridge = null;
    /**
     * Gates addJavascriptInterface so the bridge object is registered only on API 17
     * (JELLY_BEAN_MR1) and above.
     */
    private boolean SDK_17_FLG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * Stays null until setBridge receives a non-null bridge and a non-empty script. While it is
     * null, both clients skip all injection work.
     */
    private JsInjector jsInjector;
    /**
     * Last known page URL, updated by loadUrl and postUrl. getWebResourceResponse passes it to
     * each filter as the page the request belongs to.
     */
    private String url;

    /**
     * The clients notify listeners in insertion order. Adding the same listener twice makes it
     * receive every event twice, and remove drops only the first occurrence.
     */
    private List<WebViewStateListener> listeners = new ArrayList<WebViewStateListener>();

    /**
     * Supplies the filters that shouldOverrideUrlLoading and getWebResourceResponse consult in
     * order; the first filter that handles a URL wins.
     */
    private Intercepter intercepter = null;

    private Context context;

    public HyAndroidWebView() {
    }

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, passed to setAppCacheMaxSize.
     */
    private static int appCacheMaxSize = 8 * 1024 * 1024;
    private WebSettings settings = null;


    /**
     * Stores the activity as context; the dialogs and the download handler later cast it back to
     * Activity. Settings are applied first, then the clients and the download listener are
     * installed.
     */
    @Override
    public View createView(Activity context) {
        this.context = context;
        oriWebView = new WebView(context);
        settings = oriWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setUseWideViewPort(true);
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        // Pages load from the network without the HTTP cache; setCacheMode can change this later.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSavePassword(false);
        settings.setSupportZoom(true);
        settings.setAppCacheMaxSize(appCacheMaxSize);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        // Below KitKat, the database path is set explicitly to the package's databases directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath("/data/data/" + oriWebView.getContext().
                    getPackageName() + "/databases/");
        }
        // getCacheDir can return null, so the app cache path is set only when a cache directory
        // exists.
        File cacheDir = getContext().getCacheDir();
        if (cacheDir != null) {
            String appCachePath = getContext().getCacheDir().getAbsolutePath();
            settings.setAppCachePath(appCachePath);
        }
        // Built-in zoom controls are on only for API 11 through 15. On other levels zoom support
        // stays enabled but the on-screen controls are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION
                .SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {//honeycomb ice cream sandwich
            settings.setBuiltInZoomControls(true);
        } else {
            settings.setBuiltInZoomControls(false);
        }
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(true);

        // Both setters ignore their argument and always install the inner clients, so passing null
        // here is enough.
        setHyWebViewChromeClient(null);
        setHyWebViewClient(null);
        // Every download is handed to another app as an ACTION_VIEW intent, and the hosting
        // activity is then finished, so starting a download always closes this screen.
        oriWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse(url));
                List<ResolveInfo> resolveInfos = getContext().getPackageManager()
                        .queryIntentActivities(intent, 0); // 查询所有能打开该Uri的Activity
                String finalPackageName = null;
                // Read by reflection from a field named system on ResolveInfo. If the read throws,
                // the exception is swallowed and the previous value stays.
                boolean system = false;
                for (ResolveInfo re : resolveInfos) { // 判断浏览器是否在列表
                    String packageName = re.activityInfo.packageName;
                    try {
                        system = re.getClass().getDeclaredField("system").
                                getBoolean(re);
                    } catch (Exception e) {
                    }
                    // Non-system handlers whose package or activity name contains browser or
                    // chrome are remembered, with the last match winning, and the loop moves on.
                    // The first system handler found is launched immediately.
                    if (!system) {
                        String clazzName = re.activityInfo.name;
                        if (clazzName.contains("browser") || clazzName.contains("chrome")
                                || packageName.contains("browser") || packageName.contains(
                                "chrome")) {
                            finalPackageName = packageName;
                        }
                        continue;
                    }
                    intent.setPackage(packageName); // 已找到浏览器，设置给intent对象

                    // Calling overridePendingTransition(0, 0) on both sides of finish suppresses
                    // the open and close animations. getContext must be an Activity, or these
                    // casts throw ClassCastException.
                    getContext().startActivity(intent);
                    ((Activity) getContext()).overridePendingTransition(
                            0, 0);
                    ((Activity) getContext()).finish();
                    ((Activity) getContext()).overridePendingTransition(
                            0, 0);
                    return;
                }

                // When no system handler was found, the intent targets the remembered browser-like
                // package if there is one; otherwise it stays implicit.
                if (null != finalPackageName) {
                    intent.setPackage(finalPackageName);
                }
                getContext().startActivity(intent);
                ((Activity) getContext())
                        .overridePendingTransition(0, 0);
                ((Activity) getContext()).finish();
                ((Activity) getContext())
                        .overridePendingTransition(0, 0);
            }
        });
        return oriWebView;
    }

    private Context getContext() {
        return context;
    }

    /**
     * True on API 21 (LOLLIPOP) and above.
     */
    public static boolean hasL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void setDebugable(boolean flag) {
        // setWebContentsDebuggingEnabled is static, so the flag applies to every WebView in the
        // process. Below API 19 the call is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(flag);
        }
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            oriWebView.setLayerType(layerType, paint);
        }
    }

    @Override
    public void loadUrl(String url) {
        oriWebView.loadUrl(url);
        this.url = TextUtils.isEmpty(oriWebView.getUrl()) ? this.url : oriWebView.getUrl();
        if (TextUtils.isEmpty(this.url) && url.contains("http")) {
            this.url = url;
        }
    }

    @Override
    public String getTitle() {
        return oriWebView.getTitle();
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                    String failUrl) {
        oriWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
    }

    @Override
    public boolean canGoBack() {
        return oriWebView.canGoBack();
    }

    @Override
    public void goBack() {
        oriWebView.goBack();

    }

    @Override
    public boolean canGoForward() {
        return oriWebView.canGoForward();
    }

    @Override
    public void goForward() {
        oriWebView.goForward();
    }

    @Override
    public void setHyWebViewClient(Object wvclient) {
        // The argument is not used; each call installs a fresh OriginalWebViewClient.
        oriWebView.setWebViewClient(new OriginalWebViewClient());
    }

    @Override
    public void setHyWebViewChromeClient(Object cclient) {
        // The new client replaces chromeClient, so onDestory resolves only the dialogs held by the
        // latest one.
        chromeClient = new OriginalWebChromeClient();
        oriWebView.setWebChromeClient(chromeClient);
    }

    @Override
    public void addJavascriptInterface(Object obj, String jsInterfaceName, HyPRWebView hyView) {
        // 仅4.2以上系统注入
        if (SDK_17_FLG && ibridge != null) {
            // Registered under the name WebViewJavascriptBridge. obj and jsInterfaceName are not
            // used, and nothing is registered until setBridge has set ibridge.
            oriWebView.addJavascriptInterface(new ExposedJsApi(ibridge, hyView),
                    "WebViewJavascriptBridge");
        }
    }

    @Override
    public void setJavaScriptEnabled(boolean enable) {
        oriWebView.getSettings().setJavaScriptEnabled(enable);
    }

    @Override
    public void setCacheMode(int mode) {
        oriWebView.getSettings().setCacheMode(mode);
    }

    @Override
    public View getWebView() {
        return oriWebView;
    }

    @Override
    public int getContentHeight() {
        return oriWebView.getContentHeight();
    }

    @Override
    public float getScale() {
        return oriWebView.getScale();
    }

    @Override
    public void clearHistory() {
        oriWebView.clearHistory();
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        oriWebView.postUrl(url, postData);
        this.url = TextUtils.isEmpty(oriWebView.getUrl()) ? this.url : oriWebView.getUrl();
        if (TextUtils.isEmpty(this.url) && url.contains("http")) {
            this.url = url;
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> extraHeaders) {
        oriWebView.loadUrl(url, extraHeaders);
        this.url = TextUtils.isEmpty(oriWebView.getUrl()) ? this.url : oriWebView.getUrl();
        if (TextUtils.isEmpty(this.url) && url.contains("http")) {
            this.url = url;
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        oriWebView.restoreState(savedInstanceState);
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        oriWebView.saveState(savedInstanceState);
    }

    @Override
    public void reload() {
        oriWebView.reload();
    }

    @Override
    public void onResume() {
        oriWebView.onResume();
    }

    @Override
    public void onPause() {
        oriWebView.onPause();
    }

    @Override
    public void clearViewStatus() {
        // Null-guarded, unlike the forwarding methods, so it can be called before createView.
        if (oriWebView != null) {
            oriWebView.clearAnimation();
            oriWebView.stopLoading();
            oriWebView.destroyDrawingCache();
            oriWebView.clearFocus();
            oriWebView.cancelLongPress();
            oriWebView.clearDisappearingChildren();
        }
    }

    @Override
    public void setBridge(IBridge bridge, String jsString, HyPRWebView hyView) {
        ibridge = bridge;
        addJavascriptInterface(null, null, hyView);
        try {
            if (ibridge != null) {
                jsInjector = new JsInjector(jsString, ibridge, hyView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setIntercepter(Intercepter intercepter) {
        this.intercepter = intercepter;
    }

    @Override
    public void removeWebViewStateListener(WebViewStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addWebViewStateListener(WebViewStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public String getUserAgent() {
        return oriWebView.getSettings().getUserAgentString();
    }

    @Override
    public void setUserAgent(String userAgent) {
        oriWebView.getSettings().setUserAgentString(userAgent);
    }

    @Override
    public void appendUserAgent(String userAgent) {
        String userAgentNew = oriWebView.getSettings().getUserAgentString();
        // The text is appended with no separator, so callers must supply any leading space.
        userAgentNew += userAgent;
        oriWebView.getSettings().setUserAgentString(userAgentNew);
    }

    @Override
    public String getUrl() {
        // Returns the WebView's own URL, not the url field.
        return oriWebView.getUrl();
    }

    @Override
    public void setBackgoundColor(int color) {
        oriWebView.setBackgroundColor(color);
    }

    @Override
    public void onDestory() {
        if (oriWebView != null) {
            // The current page is replaced with about:blank first. chromeClient.destroy then
            // confirms any pending JS dialog results before the WebView is destroyed.
            oriWebView.loadUrl("about:blank");
            if (chromeClient != null) chromeClient.destroy();
            oriWebView.destroy();
        }
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    /**
     * Shows native dialogs for alert, confirm and geolocation, and routes bridge prompts to
     * JsInjector. It remembers the last pending JsResult and JsPromptResult so destroy can resolve
     * them.
     */
    private class OriginalWebChromeClient extends WebChromeClient {
        private JsResult jsResult = null;
        private JsPromptResult jsPromptResult = null;

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // Uses the stored activity context. The dialog cannot be cancelled, so the page gets
            // an answer only from Allow or Deny, and the false third argument means the choice is
            // never retained.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("提示");
            builder.setMessage(origin + " 请求获取您的位置");
            builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, true, false);
                }
            });
            builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, false, false);
                }
            });
            builder.setCancelable(false);
            builder.show();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Each progress tick gives the injector a chance to start or retry injection while the
            // page loads.
            if (jsInjector != null) {
                jsInjector.progress(newProgress);
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  final JsPromptResult result) {
            // Bridge prompts are confirmed at once, and returning true suppresses the default
            // prompt dialog. Any other prompt notifies the listeners and then falls back to the
            // default handling.
            if (jsInjector != null && jsInjector
                    .isBridgeMsg(defaultValue, message)) {

                result.confirm();
                return true;
            } else {
                if (listeners != null) {
                    for (WebViewStateListener listener : listeners) {
                        listener.onJsPrompt(view, url);
                    }
                }
                // Only the latest prompt result is kept, for destroy.
                jsPromptResult = result;
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        }

        public OriginalWebChromeClient() {

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true tells the WebView that this dialog will answer. OK confirms, back or
            // an outside tap cancels, and the page script waits until one of these happens.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("提示");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    result.confirm();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    result.cancel();
                }

            });
            // Only the most recent result is kept; an earlier unanswered one is overwritten.
            jsResult = result;
            builder.setCancelable(true);
            builder.create();
            builder.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {

            // OK maps to confirm(), so the script's confirm returns true. Cancel and dismissal map
            // to cancel(), which returns false.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("提示");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    result.confirm();

                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    result.cancel();

                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    result.cancel();
                }

            });
            jsResult = result;
            builder.setCancelable(true);
            builder.create();
            builder.show();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message,
                                        JsResult result) {
            // Stored so destroy can confirm it; the dialog itself comes from the default
            // implementation.
            jsResult = result;
            return super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (listeners != null) {
                for (WebViewStateListener listener : listeners) {
                    listener.onReceivedTitle(view, title);
                }
            }
        }

        /**
         * Called from onDestory just before the WebView is destroyed.
         */
        public void destroy() {
            if (jsPromptResult != null) {
                // 用confirm而非cancel结束未处理的js对话框
                jsPromptResult.confirm();
            }
            if (jsResult != null) {
                jsResult.confirm();
            }
        }
    }

    /**
     * Set by setHyWebViewChromeClient and read by onDestory.
     */
    private OriginalWebChromeClient chromeClient = null;

    /**
     * Passes page start, finish and error events to the listeners and the injector, and decides
     * which URLs stay in the WebView.
     */
    private class OriginalWebViewClient extends WebViewClient {

        public OriginalWebViewClient() {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Listeners run before jsInjector.start, so they see the event before the injection
            // status is reset for the new page.
            super.onPageStarted(view, url, favicon);
            if (listeners != null) {
                for (WebViewStateListener listener : listeners) {
                    listener.onPageStarted(view, url);
                }
            }
            if (jsInjector != null) {
                jsInjector.start(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (listeners != null) {
                for (WebViewStateListener listener : listeners) {
                    // Page finish is reported to the listeners as onPageStopped.
                    listener.onPageStopped(view, url);
                }
            }
            if (jsInjector != null) {
                // finish injects directly if injection never started. Otherwise it marks the page
                // finished, so the next failed check injects unconditionally.
                jsInjector.finish();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Only the older overload with an int error code is overridden.
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (listeners != null) {
                for (WebViewStateListener listener : listeners) {
                    listener.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 仅在非正式环境且打开调试时，按调试设置决定是否放行证书错误
            if (!GlobalEnv.getInstance().isRelease()
                    && DebugSettingHelper.isDebugOpen()) {
                // In release builds, or when debugging is off, every certificate error cancels the
                // load. Otherwise the debug setting decides: isHttpsOpen true cancels, false
                // proceeds past the error.
                boolean isOpen = DebugSettingHelper.isHttpsOpen();
                if (isOpen) {
                    handler.cancel();
                } else {
                    handler.proceed();
                }
            } else {
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Checks run in this order: tel links open the dialer; URLs containing ditu.google
            // past index 0 open externally; the filters come next; non-http schemes go out as an
            // external intent; http and https load in this view. Every path returns true.
            LogTool.i("TEST", "shouldOverrideUrlLoading:" + url);
            Uri uri = Uri.parse(url);
            if ("tel".equalsIgnoreCase(uri.getScheme())) {
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                view.getContext().startActivity(intent);
                return true;
            }

            // indexOf > 0 ignores a match at index 0. In a full URL the scheme comes first, so the
            // host text never sits at index 0.
            if (url.indexOf("ditu.google") > 0) {
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(i);
                return true;
            }
            if (intercepter != null) {
                for (IFilter filter : intercepter.getFilters()) {
                    if (filter.shouldOverrideUrlLoading(view, url)) {
                        return true;
                    }
                }
            }
            // startsWith("http") also matches https. Other schemes, for example intent: URIs, are
            // parsed with Intent.parseUri. The component and selector are cleared and the
            // BROWSABLE category added, so only activities that accept browsable links can handle
            // it. A parse failure or a missing handler is logged, and the WebView stays on its
            // page.
            if (!url.startsWith("http")) {
                try {
                    Intent intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }
                    context.startActivity(intent);
                } catch (Exception e1) {
                    QLog.e(e1);
                }
            } else {
                // Loading the URL explicitly and returning true keeps the navigation inside this
                // WebView.
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * The object registered as WebViewJavascriptBridge. Page script calls _js2android(json), and
     * the JSON is handed to the bridge together with the owning view.
     */
    private class ExposedJsApi {
        private IBridge ejBridge = null;

        private HyPRWebView hyView = null;

        public ExposedJsApi(IBridge bridge, HyPRWebView hyView) {
            ejBridge = bridge;
            this.hyView = hyView;
        }

        @JavascriptInterface
        public void _js2android(String json) {
            ejBridge.receive(hyView, json);
        }
    }

    /**
     * A per-page state machine. start sets START for URLs that have a host. Each progress tick
     * before READY may trigger an attempt that runs the bridge script and tests whether the page's
     * location still equals curURL; the result goes to check. READY means the script ran on the
     * expected page; FINISH means the page finished while an attempt was still outstanding.
     */
    private class JsInjector {
        /**
         * The numeric order matters: the tests status <= FINISH and status > INIT rely on INIT <
         * START < INJECTING < FINISH < READY.
         */
        private final int INIT = 0;
        // 页面未加载
        private int status = INIT;
        // 加载中但未加载js
        private final int START = 1;
        // 正在注入并检测是否成功
        private final int INJECTING = 3;
        // 页面加载完成没有成功注入，准备注入成功后同步
        private final int FINISH = 4;
        // 成功注入
        private final int READY = 5;
        /**
         * The global JS variable that receives the comparison result. On older devices the same
         * value is also sent back as the prompt message.
         */
        private final String readyName = "__WebViewJavascriptBridgeReady__";
        // 低版本安卓通过prompt回传注入结果
        private final String jsReadyProtocol = "__jsbridgeready__";
        /**
         * On API 19 and up, attempts use evaluateJavascript; below that they use a javascript: URL
         * plus prompt.
         */
        private final boolean SDK_19_FLG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        /**
         * A JS expression that takes location.href up to the first ?, # or end of string and
         * decodes it, for comparison with curURL.
         */
        private String jsUrl = "decodeURI(location.href.match(/(\\S+?)(\\?|#|$)/)[1])";
        private String jsBridge;
        private IBridge ibridge;
        private String curURL;
        private HyPRWebView hyView = null;

        public JsInjector(String jsBridge, IBridge jb, HyPRWebView hyView) throws Exception {
            if (TextUtils.isEmpty(jsBridge)) {
                throw new Exception("jsBridge string is empty");
            }
            this.jsBridge = jsBridge;
            ibridge = jb;
            this.hyView = hyView;
        }

        private String getInjectJs() {// 注入并检查当前页面地址是否一致
            return "javascript:" + jsBridge + ";" + readyName + "=(" + jsUrl + "===decodeURI('"
                    + curURL + "'))";
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void injectAfter19() {
            // The wrapper function returns the comparison, so evaluateJavascript delivers "true"
            // or "false" as a string. The callback enters changeStatus with progress -1, which
            // marks the call as a result rather than a tick.
            oriWebView.evaluateJavascript(";(function(){" + jsBridge +
                    ";return " + readyName + "=(" + jsUrl + "===decodeURI('" + curURL + "'))})()",
                    new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String value) {
                            changeStatus(-1, value);
                        }

                    });
        }

        /**
         * Sets INJECTING before starting the attempt, so further progress ticks do not start
         * another one. Below KitKat the result comes back through prompt with defaultValue
         * __jsbridgeready__, and isBridgeMsg routes it to check.
         */
        private void injectWithCheck() {
            status = INJECTING;
            if (SDK_19_FLG) {
                injectAfter19();
            } else {
                oriWebView.loadUrl(getInjectJs() + ";void(prompt(" + readyName + ",'"
                        + jsReadyProtocol + "'))");
            }
        }

        // 防止时序问题
        private synchronized void changeStatus(int pageProgress, String readyFlgStr) {
            // 不要写成等于
            if (status <= FINISH) {
                // A progress value of 0 or more is a tick; -1 marks an evaluateJavascript result.
                // Example: status START with progress 40 starts an attempt; status INJECTING with
                // progress 60 does nothing.
                if (pageProgress > -1) {
                    LogTool.i("WZW", "pageprogress:" + pageProgress + " status:"
                            + status);
                    // 未在注入中时发起注入
                    if (status != INJECTING) {
                        injectWithCheck();
                    }
                } else {
                    LogTool.i("WZW", "evaluateJavascript onReceiveValue:"
                            + readyFlgStr);
                    // 与低版本prompt回传的结果同样处理
                    check(readyFlgStr);
                }
            }
        }

        /**
         * Called from onPageStarted for every navigation, so each new page resets the state.
         */
        public void start(String url) {
            LogTool.i("WZW", "pagestart:" + url);
            Uri uri = Uri.parse(url);
            String domain = uri.getHost();
            // URLs without a host, such as about:blank, leave status at INIT, so progress ticks
            // are ignored.
            if (TextUtils.isEmpty(domain)) {
                // 没有host时不做注入检测
                status = INIT;
            } else {
                status = START;
                // 去掉查询串和锚点后与location.href比较
                curURL = url.replaceFirst("(?:\\?|#).*$", "");
                LogTool.i("WZW", "pagestart after exec:" + curURL);
            }
        }

        // 在onProgressChanged调
        public void progress(int pageProgress) {
            // 未开始时不检测注入
            if (status > INIT) {
                // Ticks also arrive after READY, where the status <= FINISH test in changeStatus
                // drops them.
                changeStatus(pageProgress, null);
            }
        }

        /**
         * Checks the prompt's defaultValue. __bridge__ carries a message for the bridge;
         * __jsbridgeready__ carries the injection result as text. Anything else returns false, so
         * onJsPrompt shows a normal prompt.
         */
        public boolean isBridgeMsg(String protocol, String msg) {
            boolean isBridge = true;
            LogTool.i("WZW", "defaultValue:" + protocol + " isBridgeMsg:" + msg);
            if ("__bridge__".equals(protocol)) {
                ibridge.receive(hyView, msg);
            } else if ("__jsbridgeready__".equals(protocol)) {
                check(msg);
            } else {
                isBridge = false;
            }
            return isBridge;
        }

        /**
         * Example: the result "true" sets READY. The result "false" while INJECTING leaves the
         * status unchanged and retries immediately; while FINISH, the script is loaded without a
         * check and the status becomes READY. A null result, or status INIT, does nothing.
         */
        private void check(String readyFlgStr) {
            LogTool.i("WZW", "check start:" + status + " readyFlgStr:"
                    + readyFlgStr + " url:" + curURL);
            if (readyFlgStr != null && status > INIT) {
                if (readyFlgStr.equals("true")) {
                    status = READY;
                } else {
                    if (status == FINISH) {// 页面已加载完成，直接注入
                        oriWebView.loadUrl("javascript:" + jsBridge);
                        status = READY;
                    }
                }
                if (status != READY) {// 尚未成功则继续注入检测
                    injectWithCheck();
                }
            }
            LogTool.i("WZW", "check end:" + status);
        }

        /**
         * START here means no progress tick arrived during the load, so the script runs once
         * without a check. INIT, INJECTING-turned-FINISH and READY are handled as below; INIT and
         * READY are left unchanged.
         */
        public void finish() {
            LogTool.i("WZW", "pagefinish start:" + status);
            if (status == START) {// 还未开始注入，直接加载
                oriWebView.loadUrl("javascript:" + jsBridge);
                status = READY;
            } else if (status == INJECTING) {
                status = FINISH;
            }
            LogTool.i("WZW", "pagefinish end:" + status);
        }

    }

    /**
     * Asks each filter in order for a replacement response, passing the request URL and the url
     * field, and wraps the first non-null answer. A null return means the request loads normally.
     * Headers are copied only on API 21 and up, where setResponseHeaders exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private WebResourceResponse getWebResourceResponse(WebView view, String url) {
        WebResourceResponse res = null;
        if (intercepter != null) {
            QunarWebResourceResponse ret = null;
            for (IFilter filter : intercepter.getFilters()) {
                ret = filter.shouldInterceptRequest(view, url,
                        this.url);
                if (ret != null) {
                    break;
                }
            }
            if (ret != null) {
                res = new WebResourceResponse(ret.getMimeType(), ret.getEncoding(), ret.getData());
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Map<String, String> headers = ret.getResponseHeaders();
                    if (headers != null) {
                        res.setResponseHeaders(headers);
                    }
                }
            }
        }
        return res;
    }

}
