/*
 * Application class that starts a hybrid web container. On start it picks the home page URL,
 * initializes the global environment with a Config, and registers the cookie-sync callback and the
 * global plugins. It also installs itself as the default crash handler, resolves a device
 * identifier and starts location updates. Location results arrive on locationHandler and are
 * written as cookies. Crashes are written to a cache log file and then passed to the handler that
 * was installed before. Other classes reach the shared state through the static fields set in
 * onCreate.
 */
package des.qunar.com.campusbd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.lantalio.atom.browser.patch.plugin.deviceInfo.DeviceInfoPlugin;
import com.lantalio.atom.browser.plugin.webview.WebViewControlPlugin;
import com.lantalio.atom.browser.plugin.webview.WebViewPlugin;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.core.basectx.application.QApplication;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.debug.LaxinSettingHelper;
import com.lantalio.hy.plugin.network.NetworkType;
import com.lantalio.hy.plugin.scheme.SendScheme;
import com.lantalio.hy.res.HyResInitializer;
import com.lantalio.hy.util.CookieUtils;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.hy.util.LogTool;
import com.vallalia.wagon.qlocation.Position;
import com.vallalia.wagon.qlocation.QunarLocation;

import des.qunar.com.campusbd.utils.DeviceUtils;
import des.qunar.com.campusbd.utils.DoubleUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class App extends QApplication implements Thread.UncaughtExceptionHandler {

    public static final String HOST = "https://touch.vallalia.com";
    public static final String COOKIE_DOMAIN = HOST + "/";
    public static final String DEFAULT_HOME_URL = HOST + "/h5/group/pullnew/pullNew?hybridid=laxin";
    /**
     * Set in onCreate: the stored debug URL when the debug override applies, otherwise the default
     * home URL.
     */
    public static String HOME_URL;

    /**
     * The default handler that was in place before onCreate replaced it; every crash is forwarded
     * to it after logging.
     */
    private Thread.UncaughtExceptionHandler originalHandler;
    private static final String PREFERENCE_NAME = "QunarPreferences";
    /**
     * Assigned in onCreate, so getInstance returns null until the application has been created.
     */
    private static App instance;
    public static SharedPreferences sharedPreferences;

    /**
     * Goes into crash log file names; holds the IMEI, or the value from getADID when the IMEI
     * lookup returns empty.
     */
    public String imei = "";

    QunarLocation mLocation;
    /**
     * Writes location cookies only for a GPS success message; every message, whatever its code,
     * still reaches the base handling at the end.
     */
    Handler locationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            LogTool.i("TEST", "msg:" + msg.what);
            if (msg.what == QunarLocation.Location_GPS_SUCCESS) {
                BDLocation mBDLocation = mLocation.getLocation();
                // Both coordinates must exceed 10 before anything is written; e.g. a fix at 39.9,
                // 116.4 is stored, while a fix at 0, 0 is dropped and the cookies stay unchanged.
                if (mBDLocation != null && mBDLocation.getLatitude() > 10 && mBDLocation.getLongitude() > 10) {
                    String latitude = DoubleUtils.formatDouble(mBDLocation.getLatitude());
                    String longitude = DoubleUtils.formatDouble(mBDLocation.getLongitude());
                    String accuracy = DoubleUtils.formatDouble(mBDLocation.getRadius());
                    // The three values are sent in one setCookieList call, all under the domain
                    // that CookieSync uses.
                    ArrayList<HyWebSynCookieUtil.QCookie> cookieList = new ArrayList<>();
                    HyWebSynCookieUtil.QCookie cookie1 = new HyWebSynCookieUtil.QCookie();
                    cookie1.domain = CookieSync.DOMAIN;
                    cookie1.key = "latitude";
                    cookie1.value = latitude;
                    cookie1.url = CookieSync.DOMAIN;
                    cookieList.add(cookie1);

                    HyWebSynCookieUtil.QCookie cookie2 = new HyWebSynCookieUtil.QCookie();
                    cookie2.domain = CookieSync.DOMAIN;
                    cookie2.key = "longitude";
                    cookie2.value = longitude;
                    cookie2.url = CookieSync.DOMAIN;
                    cookieList.add(cookie2);

                    HyWebSynCookieUtil.QCookie cookie3 = new HyWebSynCookieUtil.QCookie();
                    cookie3.domain = CookieSync.DOMAIN;
                    cookie3.key = "accuracy";
                    cookie3.value = accuracy;
                    cookie3.url = CookieSync.DOMAIN;
                    cookieList.add(cookie3);
                    HyWebSynCookieUtil.setCookieList(cookieList);

                }
            } else if (msg.what == QunarLocation.MSG_TIME_OUT) {

            }
            super.handleMessage(msg);
        }
    };

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rest of startup so getInstance returns this object from here on.
        instance = this;
        HOME_URL = DEFAULT_HOME_URL;
        // The debug override applies only in non-release builds with debug settings on; if no
        // debug URL is stored yet, the default is saved as the debug URL instead.
        if (!GlobalEnv.getInstance().isRelease() && DebugSettingHelper.isDebugOpen()) {

            LaxinSettingHelper.getInstance().loadConfig(getApplicationContext());
            if (!TextUtils.isEmpty(LaxinSettingHelper.getDebugURL())) {
                HOME_URL = LaxinSettingHelper.getDebugURL();
            } else {
                LaxinSettingHelper.setDebugURL(DEFAULT_HOME_URL);
            }
        }


        // Config copies its release flag, scheme, vid and pid into the inherited HyConfig fields
        // before GlobalEnv is initialized with it.
        Config config = new Config(this);
        GlobalEnv.getInstance().init(config);

        ProjectManager.getInstance().setSyncCookieCallback(new CookieSync());
        ProjectManager.getInstance().isNeedResourceIntercept(config.isNeedResourceIntercept);
        // Server URL, common parameters and the update request are set up only when the flag is
        // true; the shown Config constructor sets it false.
        if (config.isNeedResourceIntercept) {
            HyResInitializer.getInstance(this).setServerUrl(config.serverUrl);
            HyResInitializer.getInstance(this).setCParam(config.commonParam);
            HyResInitializer.getInstance(this).sendUpdateRequest();
        }

        addGlobalplugins();

        // The previous default handler is captured before replacing it, so that uncaughtException
        // can pass each crash on to it.
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);


        DeviceUtils du = new DeviceUtils(getApplicationContext());
        imei = du.getIMEI();
        // An empty IMEI falls back to the getADID value, so the log file names still carry an
        // identifier when one is available.
        if (TextUtils.isEmpty(imei)) {
            imei = du.getADID();
        }

        // Private preferences, exposed through a static field for other classes.
        sharedPreferences = getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        //init location
        mLocation = QunarLocation.getInstance();
        mLocation.setLocationParameters(false, 10000);
        // The handler is passed to init before startLocation so that results from the location
        // service are delivered to locationHandler.
        mLocation.init(getApplicationContext(), locationHandler);
        mLocation.startLocation();

    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Saves cookies for the host URL when the process terminates through onTerminate.
        CookieUtils.saveCookies(COOKIE_DOMAIN);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The log is written before delegating, because the previous handler may end the process.
        saveLog(ex);
        originalHandler.uncaughtException(thread, ex);
    }


    /**
     * Appends the stack trace of ex to a log file in a logs folder under the cache directory; any
     * failure while writing is ignored.
     */
    public void saveLog(Throwable ex) {
        BufferedWriter bw = null;
        try {

            String folderAddr;
            // Uses the external cache only while external storage is mounted; otherwise it uses
            // the app's internal cache directory.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                folderAddr = getApplicationContext().getExternalCacheDir().getPath();
            } else {
                folderAddr = getApplicationContext().getCacheDir().getPath();
            }
            File folder = new File(folderAddr + File.separator + "logs");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // The name is errorlog_, then the identifier, then a yyyyMMddHHmmss timestamp; two
            // crashes in the same second use the same file, which is opened for appending.
            String fileName = "errorlog_" + imei + "_" + date;

            File file = new File(folder, fileName);
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer, true);
            ex.printStackTrace(printWriter);

            // Each newline in the trace becomes the two characters backslash and n, so the whole
            // trace is stored as a single line.
            bw.write(writer.toString().replaceAll("\n", "\\\\n"));
            bw.flush();
        } catch (Throwable e) {
        } finally {
            // The writer is closed even when the write failed; errors from both writing and
            // closing are swallowed so control still returns to the crash path.
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Registers six plugin classes with ProjectManager as global plugins, using their fully
     * qualified names.
     */
    private void addGlobalplugins() {
        List<String> list = new ArrayList<String>();
        list.add(WebViewPlugin.class.getName());
        list.add(WebViewControlPlugin.class.getName());
        list.add(DeviceInfoPlugin.class.getName());
        list.add(NetworkType.class.getName());
        list.add(SendScheme.class.getName());
        list.add(Position.class.getName());
        ProjectManager.getInstance().addGlobalPlugins(list);
    }
}
