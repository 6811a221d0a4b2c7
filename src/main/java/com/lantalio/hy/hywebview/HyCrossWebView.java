/*
 * Loads a web view implementation at runtime from an APK bundled in the app's assets, and exposes
 * it through HyIWebView by calling the loaded XWalk classes by reflection. createView runs
 * initDynamic first. That step copies the APK and its native library into private storage unless
 * both are already there at their exact sizes. It then builds an AssetManager, Resources and a
 * DexClassLoader over the APK, all kept in static fields, and sets static fields inside the loaded
 * classes. The view is then built through a context wrapper that carries those resources, and this
 * file's own UI and resource clients are installed on it. Page events go to the registered
 * listeners, to JsInjector (which injects the bridge script and tracks whether the page holds it)
 * and to the Intercepter's filters, which may answer resource requests.
 */
package com.lantalio.hy.hywebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lantalio.hy.R;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.context.WebViewStateListener;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.filter.Intercepter;
import com.lantalio.hy.hywebview.xwalk.AssetContextWrapper;
import com.lantalio.hy.hywebview.xwalk.XWalkJavascriptResult;
import com.lantalio.hy.hywebview.xwalk.XWalkResourceClient;
import com.lantalio.hy.hywebview.xwalk.XWalkUIClient;
import com.lantalio.hy.hywebview.xwalk.XWalkWebResourceResponse;
import com.lantalio.hy.util.LogTool;
import com.lantalio.hy.util.QunarWebResourceResponse;
import com.lantalio.hy.util.ReflectUtils;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Most methods forward to the same-named method on the loaded view or settings object through
 * ReflectUtils, so createView must have succeeded before they are called. Several interface
 * methods are empty or return fixed values.
 */
class HyCrossWebView implements HyIWebView {

    /**
     * Instance of the dynamically loaded view class, cast to FrameLayout. It stays null until
     * createView constructs it.
     */
    private FrameLayout xWalkView = null;
    private IBridge ibridge = null;
    private JsInjector jsInjector = null;
    /**
     * Name under which ExposedJsApi is registered in the page by addJavascriptInterface.
     */
    private static final String WEBVIEW_JS_BRIDGE = "WebViewJavascriptBridge";
    private WebViewStateListener listener = null;
    private boolean SDK_17_FLG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    private Intercepter intercepter = null;
    private List<WebViewStateListener> listeners = null;
    /**
     * Settings object obtained in createView; the user agent methods read and write through it.
     */
    private Object settings = null;
    private Class<?> settingClazz = null;
    private Activity activity = null;
    private static Context mContext;
    private Toast toast;
    /**
     * Running total of bytes copied by every copyStream call on this instance. It is never reset,
     * so the toast keeps counting through the APK copy and then the library copy.
     */
    private int count = 0;
    /**
     * Static, so it is created once and shared by every instance; it is also handed to
     * ReflectUtils for its own class lookups.
     */
    public static ClassLoader dexClassLoader;
    /**
     * Single attribute that checkBitmap resolves against the current theme.
     */
    private final int[] CENTER_HANDLE_ATTRS = {android.R.attr.textSelectHandle};

    public HyCrossWebView() {
        super();
    }

    /**
     * Needs the activity field already set, because checkCopyed and copyStream read this.activity
     * rather than the parameter; createView assigns it before calling this.
     */
    public void initDynamic(Activity activity) {
        // The copy is skipped only when both files already exist at their exact expected sizes.
        if (!checkCopyed()) {
            try {
                File dirWagon = new File(activity.getFilesDir(), "ttt");
                dirWagon.mkdir();
                new File(dirWagon, "libxwalkcore.so");

                // The asset is copied to files/ttt/test.apk, the same path the AssetManager and
                // DexClassLoader use below.
                File wagonApkFile = new File(dirWagon, "test.apk");
                OutputStream os = new FileOutputStream(wagonApkFile);
                InputStream is = activity.getResources().getAssets().open("test.apk");
                copyStream(is, os);
                is.close();
                os.flush();
                os.close();

                //从apk中拷贝so库
                ZipFile zipFile = new ZipFile(wagonApkFile);
                // openFileOutput writes into the files directory itself, which is where
                // checkCopyed looks and which is the parent of "ttt", so it matches the libPrePath
                // set further down.
                ZipEntry entry = zipFile.getEntry("lib/armeabi-v7a/libxwalkcore.so");
                is = zipFile.getInputStream(entry);
                os = activity.openFileOutput("libxwalkcore.so", Context.MODE_PRIVATE);
                copyStream(is, os);
                is.close();
                os.flush();
                os.close();
                zipFile.close();
            } catch (IOException e) {
                // Copy failures are only printed; loading below still runs against whatever files
                // exist.
                e.printStackTrace();
            }
        } else {
            showToast("already have xwalk");
        }

        File tmp = Environment.getExternalStorageDirectory();
        File dirFromData = new File(activity.getFilesDir(), "ttt");
        try {
            //初始化AssetManager并加载xwalk apk。
            assetManager = AssetManager.class.newInstance();
            // addAssetPath is not public API, so it is looked up and invoked by reflection with
            // the APK path.
            Method method = assetManager.getClass().getMethod("addAssetPath", new Class[]{String.class});
            method.invoke(assetManager, dirFromData.getAbsolutePath() + "/test.apk");
            //初始化Resource
            Resources superRes = activity.getResources();
            // Combines the APK's assets with the host activity's display metrics and
            // configuration.
            resources = new Resources(assetManager, superRes.getDisplayMetrics(),
                    superRes.getConfiguration());
            //创建加载apk的DexClassLoader
            File fileDex = activity.getDir("dex", Context.MODE_PRIVATE); //dex的输出目录
            // Only the first call creates the loader. Its parent is this class's loader, so
            // classes the host already has resolve there first.
            if (dexClassLoader == null) {
                dexClassLoader = new DexClassLoader(dirFromData.getAbsolutePath() + "/test.apk", fileDex.getAbsolutePath(), null, getClass().getClassLoader());
                ReflectUtils.classLoader = dexClassLoader;
            }
            Class<?> libraryLoader = dexClassLoader.loadClass("org.chromium.base.library_loader.LibraryLoader");
            Field fieldLibPre = libraryLoader.getDeclaredField("libPrePath");
            // The field is static, so the first argument to set is ignored. Example: files/ttt has
            // parent files, giving ".../files/", the folder that holds libxwalkcore.so.
            fieldLibPre.set(libraryLoader, dirFromData.getParentFile().getAbsoluteFile() + "/");
            //设置XWalk R文件：
            Class<?> xwalkR = dexClassLoader.loadClass("org.xwalk.core.internal.XWalkInternalResources");
            Field generatedClass=xwalkR.getDeclaredField("GENERATED_RESOURCE_CLASS"); //根据Field名反射
            generatedClass.setAccessible(true);
            // Redirects the loaded code's resource-class lookup to the named R class.
            generatedClass.set(xwalkR,"org.xwalk.core.xwview.shell.R");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the theme's text selection handle drawable and tries to decode it, first with the
     * Resources that own the TypedArray, then with the context's own Resources if they differ. It
     * returns true only if one of the decodes produced a bitmap. If the id resolves to 0, both
     * decodes yield null and it returns false.
     */
    private boolean checkBitmap(Context context, int[] centerHandleAttrs) {
        boolean hasBitmap = false;
        TypedArray handle = context.getTheme().obtainStyledAttributes(centerHandleAttrs);
        int attrId = handle.getResourceId(handle.getIndex(0), 0);
        Resources res = handle.getResources();
        // The id and Resources are read out before recycling, because the TypedArray cannot be
        // used afterwards.
        handle.recycle();
        Bitmap bitmap = BitmapFactory.decodeResource(res, attrId);
        if (bitmap == null && res != context.getResources()) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), attrId);
        }
        if (bitmap != null) {
            hasBitmap = true;
        } else {
            hasBitmap = false;
        }
        return hasBitmap;
    }

    @Override
    public void setDebugable(boolean isdebug) {
        // Static preference call on the loaded class, so it applies independently of any single
        // view instance.
        ReflectUtils.invokeStaticMethod("org.xwalk.core.internal.XWalkPreferencesInternal", "setValue",
                new Class[]{String.class, boolean.class}, new Object[]{"remote-debugging", isdebug});
    }

    @Override
    public void setLayerType(final int layerType, final Paint paint) {
        // The reflective call is made only on API 11 and above; on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal", "setLayerType", xWalkView,
                    new Class[]{int.class, Paint.class}, new Object[]{layerType, paint});
        }
    }

    @Override
    public View createView(final Activity activity) {
        // Must be assigned before initDynamic, which reads this field.
        this.activity = activity;
        FrameLayout dynamicView = null;
        initDynamic(activity);
        try {
            // Construction goes through AssetContextWrapper so the view finds its layouts and
            // strings in the loaded APK rather than in the host app.
            xWalkView = (FrameLayout) ReflectUtils.newInstance(dexClassLoader,
                    "org.xwalk.core.internal.XWalkViewInternal",
                    new Class[]{Context.class, Activity.class}, new Object[]{new AssetContextWrapper(activity, resources, assetManager, dexClassLoader),
                            activity});
            settingClazz = dexClassLoader.loadClass("org.xwalk.core.internal.XWalkSettings");
            settings = ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                    "getSettings", xWalkView,
                    new Class[]{}, new Object[]{});
            // Passing null makes both setters install this file's own clients; the view must
            // already exist because they are set on xWalkView.
            setHyWebViewChromeClient(null);
            setHyWebViewClient(null);
            // On builds whose display string contains "Flyme", if the theme's selection handle
            // cannot be decoded, the application context is switched to a fallback theme.
            if (Build.DISPLAY.contains("Flyme")
                    && !checkBitmap(activity, CENTER_HANDLE_ATTRS)) {
                activity.getApplicationContext().setTheme(R.style.pub_hy_FlymeAppTheme);
            }
            dynamicView = xWalkView;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return dynamicView;
    }

    @Override
    public void loadUrl(final String url) {
        // The second argument is passed as null, so only the URL is supplied to the loaded view's
        // load method.
        ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                "load", xWalkView, new Class[]{String.class, String.class}, new Object[]{url, null});

    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType,
                                    final String encoding, final String failUrl) {
        throw new UnsupportedOperationException("WagonXWalkView loadDataWithBaseURL Unsupported");
    }

    private static Resources resources;
    private static AssetManager assetManager;

    /**
     * Returns the loaded history object, which canGoBack and canGoForward then query by
     * reflection.
     */
    private Object getNavigationHistory(Object xwv) {
        return ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                "getNavigationHistory", xwv, new Class[]{}, new Object[]{});
    }

    @Override
    public boolean canGoBack() {
        // The result is cast and unboxed, so the reflective call must return a Boolean.
        return (Boolean) ReflectUtils.invokeMethod("org.xwalk.core.XWalkNavigationHistory", "canGoBack", getNavigationHistory(xWalkView), new Class[]{}, new Object[]{});
    }

    @Override
    public void goBack() {
        ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal", "goBack", xWalkView, new Class[]{}, new Object[]{});
    }

    @Override
    public boolean canGoForward() {
        return (Boolean) ReflectUtils.invokeMethod("org.xwalk.core.XWalkNavigationHistory", "canGoForward",
                getNavigationHistory(xWalkView), new Class[]{}, new Object[]{});
    }

    @Override
    public void goForward() {
        ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal", "goForward", xWalkView, new Class[]{}, new Object[]{});
    }

    @Override
    public void setHyWebViewClient(final Object xwclient) {
        // Only null is handled, by installing HyXWalkResourceClient; a non-null client is ignored.
        if (xwclient == null) {
            ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                    "setResourceClient", xWalkView, new Class[]{Object.class},
                    new Object[]{new HyXWalkResourceClient(xWalkView)});
        }
    }

    @Override
    public void setHyWebViewChromeClient(final Object xwcclient) {
        // Same pattern as setHyWebViewClient: only null installs HyXWalkUIClient.
        if (xwcclient == null) {
            ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                    "setUIClient", xWalkView, new Class[]{Object.class},
                    new Object[]{new HyXWalkUIClient(xWalkView)});
        }
    }

    /**
     * Tracks per-page bridge injection. Status goes INIT 0, START 1, INJECTING 3, FINISH 4, READY
     * 5, and the numeric order matters: changeStatus acts only while status is at most FINISH, and
     * progress acts only once status is above INIT. Trace: start gives START; progress 10 injects
     * and gives INJECTING; check returns "false", so it injects again; finish gives FINISH; check
     * returns "false" again, so a plain injection follows and status becomes READY.
     */
    private class JsInjector {
        private final int INIT = 0;
        private int status = INIT;
        private final int START = 1;
        private final int INJECTING = 3;
        private final int FINISH = 4;
        private final int READY = 5;
        private HyPRWebView hyPRWebview = null;

        private String curURL;
        private String jsBridge;
        private IBridge ibridge;

        /**
         * An empty script throws, so setBridge leaves jsInjector unchanged and every page hook
         * here is skipped.
         */
        public JsInjector(String jsBridge, IBridge ibridge, HyPRWebView hyPRWebview) throws Exception {
            if (TextUtils.isEmpty(jsBridge)) {
                throw new Exception("jsBridge string is empty");
            }
            this.jsBridge = jsBridge;
            this.ibridge = ibridge;
            this.hyPRWebview = hyPRWebview;
        }

        /**
         * Global page flag that injectWithCheck sets and then reads back.
         */
        private final String readyName = "__WebViewJavascriptBridgeReady__";

        private void injectWithCheck() {
            status = INJECTING;
            String js = "javascript:" + jsBridge + ";" + readyName + "=(location.href===" + "\'" + curURL + "\')";
            ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                    "load", xWalkView, new Class[]{String.class, String.class},
                    new Object[]{js, null});
            // Reads the flag back and feeds it to changeStatus with progress -1. Anything other
            // than "true" causes another injection, or a plain one once the page has finished.
            ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                    "evaluateJavascript", xWalkView, new Class[]{String.class, ValueCallback.class},
                    new Object[]{readyName, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            LogTool.i("JsInject", "evaluateJavascript onReceiveValue:" + s);
                            changeStatus(-1, s);
                        }

                    }});
        }

        /**
         * Synchronized because it is entered both from the evaluateJavascript callback and from
         * the resource client's progress events.
         */
        private synchronized void changeStatus(int progress, String returnValue) {
            // Once READY, every event is ignored until start resets the status for the next page.
            if (status <= FINISH) {
                if (progress > -1) {
                    LogTool.i("JsInject", "pageprogress:" + progress + " status:" + status);
                    // A progress event starts an injection only if one is not already waiting for
                    // its check result.
                    if (status != INJECTING) {
                        injectWithCheck();
                    }
                } else {
                    LogTool.i("JsInject", "evaluateJavascript onReceiveValue:" + returnValue);
                    if ("true".equals(returnValue)) {
                        status = READY;
                    } else if (status == FINISH) {
                        ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                                "load", xWalkView, new Class[]{String.class, String.class},
                                new Object[]{"javascript:" + jsBridge, null});
                        status = READY;
                    } else {
                        injectWithCheck();
                    }
                }
            }
        }

        /**
         * Resets to START whatever the previous state, so each page load begins a new injection
         * cycle keyed to its URL.
         */
        public void start(String url) {
            LogTool.i("JsInject", "pagestart:" + url);
            status = START;
            curURL = url;
        }

        public void progress(int progress) {
            // Progress that arrives before any start is dropped.
            if (status > INIT) {
                changeStatus(progress, null);
            }
        }

        /**
         * If no progress event started an injection, status is still START, so the bridge is
         * loaded plainly. If an injection is pending, status moves to FINISH so the next failed
         * check takes the plain path. INIT and READY are left as they are.
         */
        public void finish() {
            LogTool.i("JsInject", "pagefinish start:" + status);
            if (status == START) {
                ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                        "load", xWalkView, new Class[]{String.class, String.class},
                        new Object[]{"javascript:" + jsBridge, null});
                status = READY;
            } else if (status == INJECTING) {
                status = FINISH;
            }
            LogTool.i("JsInject", "pagefinish end:" + status);
        }

        public boolean isBridgeMsg(String defaultValue, String message) {
            boolean bridge = false;
            // Bridge prompts are recognised only by a default value of "__bridge__"; the message
            // is then handed to the bridge.
            if ("__bridge__".equals(defaultValue)) {
                ibridge.receive(hyPRWebview, message);
                LogTool.i("HyCross", "message  onJavascriptModalDialog:" + message);
                bridge = true;
            }
            return bridge;
        }
    }

    @Override
    public void setJavaScriptEnabled(boolean enable) {
    }

    @Override
    public void addJavascriptInterface(Object nullObj, String jsInterfaceName, final HyPRWebView hyPRWebview) {
        if (ibridge != null) {
            ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                    "addJavascriptInterface", xWalkView, new Class[]{Object.class, String.class},
                    new Object[]{new ExposedJsApi(ibridge, hyPRWebview), WEBVIEW_JS_BRIDGE});
        }

    }

    @Override
    public void setCacheMode(final int cacheMode) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public View getWebView() {
        return xWalkView;
    }

    @Override
    public void onDestory() {
        if (xWalkView != null) {
            ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal", "onDestroy",
                    xWalkView, new Class[]{}, new Object[]{});
        }
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        // Cast and unboxed, so the reflective call must return a Boolean.
        return (Boolean) ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                "onNewIntent", xWalkView, new Class[]{Intent.class}, new Object[]{intent});
    }

    @Override
    public void clearViewStatus() {
        // Stops loading and clears transient view state; skipped when the view was never created.
        if (xWalkView != null) {
            xWalkView.clearAnimation();
            ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                    "stopLoading", xWalkView,
                    new Class[]{}, new Object[]{});
            xWalkView.destroyDrawingCache();
            xWalkView.clearFocus();
            xWalkView.cancelLongPress();
            xWalkView.clearDisappearingChildren();
        }
    }

    @Override
    public void setBridge(IBridge ibridge, String jsFile, HyPRWebView hyPRWebView) {
        this.ibridge = ibridge;
        addJavascriptInterface(null, null, hyPRWebView);
        try {
            if (this.ibridge != null) {
                this.jsInjector = new JsInjector(jsFile, this.ibridge, hyPRWebView);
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
    public void addWebViewStateListener(WebViewStateListener listener) {
        // The list is created on first use. Duplicates are allowed, and remove drops one matching
        // occurrence.
        if (this.listeners == null) {
            this.listeners = new ArrayList<WebViewStateListener>();
        }
        this.listeners.add(listener);
    }

    @Override
    public void removeWebViewStateListener(WebViewStateListener listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public String getUserAgent() {
        return (String) ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkSettings",
                "getUserAgentString", settings,
                new Class[]{}, new Object[]{});
    }

    @Override
    public void setUserAgent(final String userAgent) {
        ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkSettings",
                "setUserAgentString", settings, new Class[]{String.class}, new Object[]{userAgent});
    }

    @Override
    public void appendUserAgent(final String userAgentAppend) {
        // Reads the current value and stores the concatenation. For example, "UA" plus " Hy/1"
        // gives "UA Hy/1", so each call appends again.
        ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkSettings",
                "setUserAgentString", settings, new Class[]{String.class},
                new Object[]{getUserAgent() + userAgentAppend});
    }

    @Override
    public String getUrl() {
        return (String) ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                "getUrl", xWalkView, new Class[]{}, new Object[]{});
    }

    @Override
    public void setBackgoundColor(int color) {
        ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                "setBackgroundColor", xWalkView, new Class[]{int.class}, new Object[]{color});
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                "restoreState", xWalkView, new Class[]{Bundle.class}, new Object[]{savedInstanceState});
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal", "saveState", xWalkView, new Class[]{Bundle.class}, new Object[]{savedInstanceState});

    }

    @Override
    public void reload() {
        // Calls the loaded reload method with the int argument 0.
        ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal", "reload", xWalkView, new Class[]{int.class}, new Object[]{0});
    }

    @Override
    public void clearHistory() {
    }

    @Override
    public void postUrl(String url, byte[] postData) {

    }

    @Override
    public void loadUrl(final String url, final Map<String, String> additionalHttpHeaders) {

    }

    @Override
    public int getContentHeight() {
        // Fixed value; nothing is read from the view.
        return 0;
    }


    @Override
    public float getScale() {
        return 0;
    }

    @Override
    public String getTitle() {
        return (String)ReflectUtils.invokeMethod("org.xwalk.core.internal.XWalkViewInternal",
                "getTitle", xWalkView, new Class[]{}, new Object[]{});
    }

    /**
     * Object registered in the page; _js2android is annotated so page script can call it on
     * WEBVIEW_JS_BRIDGE and pass a message straight to the bridge.
     */
    private class ExposedJsApi {
        private IBridge ejBridge = null;
        private HyPRWebView hyPRView = null;

        public ExposedJsApi(IBridge ibridge, HyPRWebView hyPRWebView) {
            this.ejBridge = ibridge;
            this.hyPRView = hyPRWebView;
        }

        @JavascriptInterface
        public void _js2android(String msg) {
            this.ejBridge.receive(hyPRView, msg);
        }
    }

    /**
     * Its own xWalkView field shadows the outer one, but the callbacks use their view parameter
     * instead.
     */
    private class HyXWalkUIClient extends XWalkUIClient {
        private FrameLayout xWalkView;
        private long time = 0L;

        public HyXWalkUIClient(final FrameLayout xWalkView) {
            this.xWalkView = xWalkView;
        }

        @Override
        public boolean onJavascriptModalDialog(FrameLayout xWalkView,
                                               int type,
                                               String url,
                                               String message,
                                               String defaultValue,
                                               XWalkJavascriptResult xWalkJavascriptResult) {
            boolean bridge = false;
            // A bridge prompt is confirmed and reported as handled by returning true. Any other
            // prompt notifies the listeners and returns false.
            if (jsInjector != null && jsInjector.isBridgeMsg(defaultValue, message)) {
                xWalkJavascriptResult.confirm();
                bridge = true;
            } else {

                if (listeners != null) {
                    for (WebViewStateListener wsl : listeners) {
                        wsl.onJsPrompt(xWalkView, url);
                    }
                }

            }
            return bridge;
        }

        @Override
        public void onPageLoadStarted(FrameLayout xWalkView, String url) {
            LogTool.i("HyCross", "XWalkUIClient onPageLoadStarted:" + url);
            // Listeners are notified before the injector records the new URL.
            if (listeners != null) {
                for (WebViewStateListener wsl : listeners) {
                    wsl.onPageStarted(xWalkView, url);
                }
            }
            if (jsInjector != null) {
                jsInjector.start(url);
            }
        }

        @Override
        public void onPageLoadStopped(FrameLayout xWalkView, String url, int status) {

            if (listeners != null) {
                for (WebViewStateListener wsl : listeners) {
                    wsl.onPageStopped(xWalkView, url);
                }
            }
            // The injector is told the page finished only after the listeners have run.
            if (jsInjector != null) {
                jsInjector.finish();
            }
        }
    }


    /**
     * Feeds load progress into JsInjector and lets the Intercepter's filters answer resource
     * requests; the other callbacks only log.
     */
    private class HyXWalkResourceClient extends XWalkResourceClient {
        private FrameLayout qunarWebView = null;

        public HyXWalkResourceClient(FrameLayout xWalkView) {
            super();
            this.qunarWebView = xWalkView;
        }

        @Override
        public void onLoadStarted(FrameLayout view, String url) { //页面开始加载
            LogTool.i("HyCross", " XWalkResourceClient onLoadStarted ");
        }

        @Override
        public void onLoadFinished(FrameLayout view, String url) { //页面加载完成
            LogTool.i("HyCross", " XWalkResourceClient onLoadFinished ");
        }

        @Override
        public void onProgressChanged(FrameLayout view, int progressInPercent) {
            LogTool.i("HyCross", " XWalkResourceClient progressInPercent " + progressInPercent);
            if (jsInjector != null) {
                // Progress is what triggers the first checked injection for each page.
                jsInjector.progress(progressInPercent);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(FrameLayout view, String url) {
            LogTool.i("HyCross", " XWalkResourceClient shouldOverrideUrlLoading " + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptLoadRequest(FrameLayout view, String url) {
            LogTool.i("HyCross", "XWalkResourceClient shouldInterceptLoadRequest:" + url);
            WebResourceResponse response = getWebResourceResponse(url);
            LogTool.i("HyCross", "XWalkResourceClient response:" + response);
            // When no filter answers, the default handling from the superclass decides.
            return response == null ? super.shouldInterceptLoadRequest(view, url) : response;
        }
    }

    /**
     * Asks each filter in the order given by getFilters, passing this view, the requested URL and
     * the current page URL, and the first non-null answer wins. That answer is converted to an
     * XWalk response, and its headers are copied when present. Returns null when there is no
     * intercepter or no filter matches.
     */
    private XWalkWebResourceResponse getWebResourceResponse(final String url) {
        XWalkWebResourceResponse hyWebResourceResponse = null;
        if (intercepter != null) {
            QunarWebResourceResponse resourceResponse = null;
            List<IFilter> filters = intercepter.getFilters();
            for (IFilter ifilter : filters) {
                resourceResponse = ifilter.shouldInterceptRequest(getWebView(), url, getUrl());
                if (resourceResponse != null) {
                    break;
                }
            }
            if (resourceResponse != null) {
                hyWebResourceResponse = new XWalkWebResourceResponse(resourceResponse.getMimeType(), resourceResponse.getEncoding(),
                        resourceResponse.getData());
                Map<String, String> headers = resourceResponse.getResponseHeaders();
                if (headers != null) {
                    hyWebResourceResponse.setResponseHeaders(headers);
                }
                LogTool.i("HyCross", " headers：" + headers);
                LogTool.i("HyCross", " response：" + resourceResponse);
            }
        }
        return hyWebResourceResponse;
    }

    /**
     * Reads this.activity, so activity must already be set. The library is looked for in the files
     * directory and the APK in files/ttt. Each must exist and match its fixed byte length exactly,
     * so a partial copy returns false and triggers a fresh copy.
     */
    public boolean checkCopyed() {
        File dirWagon = new File(activity.getFilesDir(), "ttt");
        File coreLibFile = new File(activity.getFilesDir(), "libxwalkcore.so");
        File wagonApkFile = new File(dirWagon, "test.apk");

        if (coreLibFile.exists() && coreLibFile.length() == 27993564 && wagonApkFile.exists() && wagonApkFile.length() == 18726717) {
            return true;
        }

        return false;
    }

    /**
     * Copies in 1 MiB chunks and does not close either stream; the caller closes them. Each chunk
     * posts a toast and a log line on the UI thread. Example: a 2.5 MiB stream takes three reads
     * and posts three toasts.
     */
    public void copyStream(InputStream is, OutputStream os) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);
        BufferedOutputStream bos = new BufferedOutputStream(os);
        int buffer_size = 1024 * 1024;
        int bytesRead = 0;
        byte[] buff = new byte[buffer_size];
        while ((bytesRead = bis.read(buff)) != -1) {
            bos.write(buff, 0, bytesRead);
            count += bytesRead;
            // The runnable reads count when it runs, so the toast may show a later total than the
            // chunk that posted it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("copy..." + count);
                    LogTool.e("HyCopy", "copy....." + count);
                }
            });
        }
        // Flushes the buffer so the last partial chunk reaches the underlying stream before the
        // caller closes it.
        bos.flush();
    }

    private void showToast(String content) {
        // The previous toast is cancelled so rapid copy updates do not queue up on screen.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(activity, content, Toast.LENGTH_LONG);
        toast.show();
    }
}
