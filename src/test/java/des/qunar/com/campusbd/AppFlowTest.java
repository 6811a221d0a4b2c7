/*
 * Runs the app from launch to web page under Robolectric. It covers the NoteActivity splash and
 * its wait for the push client id, MainActivity's activation and update calls to a local
 * BackendStub, the push and system broadcast receivers, and the cookies set on page loads. Server
 * calls run on a real OkHttp dispatcher, so awaitCalls polls that dispatcher and then idles the
 * main looper to run the callbacks the calls posted. The server address goes through
 * ServerApi.SERVER_PROPERTY. tearDown waits for open calls before it clears the property and stops
 * the backend.
 */
package des.qunar.com.campusbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.igexin.sdk.PushManager;
import com.lantalio.atom.browser.HyWebBaseActivity;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;
import com.sun.net.httpserver.HttpServer;

import des.qunar.com.campusbd.activity.MainActivity;
import des.qunar.com.campusbd.activity.NoteActivity;
import des.qunar.com.campusbd.push.MessageCenter;
import des.qunar.com.campusbd.push.MessageCenterListener;
import des.qunar.com.campusbd.push.PushReceiver;
import des.qunar.com.campusbd.service.TimeTaskService;
import des.qunar.com.campusbd.utils.ServerApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The splash, MainActivity and its server calls, the push and boot receivers, page cookies. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {

    /**
     * Robolectric's application for the current test, cast to App so its own members can be used.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Set only by startBackend; it stays null in tests that make no server calls, hence the check
     * in tearDown.
     */
    private BackendStub backend;

    @After
    public void tearDown() throws Exception {
        // Waits first, so calls the test started finish before the server they address stops.
        awaitCalls();
        System.clearProperty(ServerApi.SERVER_PROPERTY);
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void splashOpensMainAfterTheWaitWhenTheClientIdCameFirst() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi is turned off so the test can show that the splash turns it back on.
        wifi.setWifiEnabled(false);
        NoteActivity splash = Robolectric.buildActivity(NoteActivity.class).setup().get();
        idle(); // push registers: 10002 -> PushReceiver -> MessageCenter -> splash
        // A client id here means the registration broadcast went through during the idle.
        assertNotNull(PushManager.getInstance().getClientid(app));
        assertTrue(wifi.isWifiEnabled());
        assertEquals(TimeTaskService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // 1999 ms is one millisecond short of the splash's 2000 ms wait, so nothing has started;
        // the next millisecond opens MainActivity.
        idleFor(1999);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleFor(1);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashOpensMainWhenTheClientIdComesAfterTheWait() {
        // The push service does not answer within the 2 s: its first broadcast is not received.
        ShadowApplication.Wrapper push = null;
        // Keeps the PushReceiver's wrapper so it can be registered again with its own filter; if
        // none is found, push stays null and the unregister below throws.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof PushReceiver) {
                push = w;
            }
        }
        // With the receiver gone, the registration broadcast is lost and no client id reaches the
        // splash.
        app.unregisterReceiver(push.broadcastReceiver);
        NoteActivity splash = Robolectric.buildActivity(NoteActivity.class).setup().get();
        // 3000 ms is past the 2000 ms wait, yet without a client id the splash still opens
        // nothing.
        idleFor(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());

        app.registerReceiver(push.broadcastReceiver, push.intentFilter, Context.RECEIVER_NOT_EXPORTED);
        Intent service = shadowOf(app).getNextStartedService();
        // The splash's TimeTaskService intent is run by hand; after this and an idle, the client
        // id reaches the splash, which opens MainActivity at once because its wait is already
        // over.
        Robolectric.buildService(TimeTaskService.class, service).create().startCommand(0, 1);
        idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashOnALaterLaunchKnowsTheClientIdAndLeavesMessageCenterAlone() {
        // Registering before the splash is built makes it look like a later launch, with the
        // client id already known.
        PushManager.getInstance().initialize(app);
        idle(); // an earlier launch registered: the client id is kept
        final List<String> ids = new ArrayList<String>();
        MessageCenter.getInstance().setListener(new MessageCenterListener() {
            @Override
            public void onUpdateClientId(String clientId) {
                ids.add(clientId);
            }

            @Override
            public void onReceiveMessage(String message) {
            }
        });
        // The same 2000 ms wait applies, even though the client id is already known.
        NoteActivity splash = Robolectric.buildActivity(NoteActivity.class).setup().get();
        idleFor(1999);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleFor(1);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, ids.size()); // the id broadcast at this launch still reached the listener in place
        // MessageCenter is a singleton that outlives this test, so its listener is cleared here.
        MessageCenter.getInstance().setListener(null);
    }

    @Test
    public void mainOpensHomeInTheContainerAndPostsTheActivation() throws Exception {
        // Latest version 1.0, the same as the app's version cookie, so no update dialog appears.
        startBackend("1.0", "", "");
        // A fixed ANDROID_ID, which the activation record is looked up by below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        PushManager.getInstance().initialize(app);
        idle();
        String clientId = PushManager.getInstance().getClientid(app);

        HyWebBaseActivity web = openContainer();
        String loaded = shadowOf(StartExample.find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertEquals(App.HOME_URL, loaded);
        assertEquals("laxin", Uri.parse(loaded).getQueryParameter("hybridid"));

        // Waits up to 10000 ms for one activation; the returned map is keyed by device id.
        BackendStub.Activation activation = backend.awaitActivations(1, 10000).get("device-42");
        assertEquals("1.0", activation.version);
        assertEquals(clientId, activation.deviceToken);
    }

    @Test
    public void newerVersionShowsTheUpdateDialogWhoseButtonViewsTheApk() throws Exception {
        // A latest version of 2.0, newer than the app's 1.0, is what makes the dialog appear.
        startBackend("2.0", "bug fixes", "http://desapp.vallalia.com/campusbd.apk");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the container's intent, so the next started activity is the one the dialog's
        // button starts.
        shadowOf(main).getNextStartedActivity(); // the web container

        // requestUpdate answers on another thread; awaitCalls lets its response post the dialog.
        main.requestUpdate();
        awaitCalls();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("bug fixes", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://desapp.vallalia.com/campusbd.apk", view.getDataString());
    }

    @Test
    public void aHomeUrlWithoutAHostGoesToTheSystem() throws Exception {
        startBackend("1.0", "", "");
        // HOME_URL is a static field and is reassigned here; this mailto URL has no host.
        App.HOME_URL = "mailto:help@vallalia.com";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the web container
        // The second started activity is the system intent, which carries HOME_URL as its data.
        assertEquals("mailto:help@vallalia.com", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void currentVersionOrServerErrorShowsNothing() throws Exception {
        startBackend("1.0", "", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.requestUpdate();
        awaitCalls();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A 500 whose body looks like an update must not reach handleUpdate.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "{\"data\":{\"desc\":\"d\",\"url\":\"http://x/a.apk\"}}".getBytes(StandardCharsets.UTF_8);
            // Sends status 500 while still sending a full body with a matching length.
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        // Every requestUpdate after this goes to the failing server.
        System.setProperty(ServerApi.SERVER_PROPERTY, "http://127.0.0.1:" + failing.getAddress().getPort());
        main.requestUpdate();
        awaitCalls();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // stop(0) closes at once; the next call meets a refused connection and must show nothing
        // either.
        failing.stop(0); // now the connection is refused
        main.requestUpdate();
        awaitCalls();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pushMessageNotifiesAndItsTapHandsThePayloadToMessageCenter() throws Exception {
        startBackend("1.0", "", "");
        // Clears the singleton, so getLastMessage reflects only this test.
        MessageCenter.getInstance().clear();
        String payload = "{\"id\":7,\"title\":\"new task\"}";
        push(payload);
        // The second payload has an empty title, and only one notification is posted in total.
        push("{\"id\":8,\"title\":\"\"}");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The notification is looked up under the payload's id, 7.
        Notification notification = shadowOf(nm).getNotification(7);
        assertEquals("new task", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The intent saved inside the notification's PendingIntent, so the tap can be replayed
        // without a real tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Launching MainActivity with the tap intent is what hands the payload to MessageCenter.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(payload, MessageCenter.getInstance().getLastMessage());
    }

    @Test
    public void bootConnectivityAndUnlockStartTheTimeTaskService() {
        // Each row holds a broadcast action, the expected "who" extra and the expected "action"
        // extra; the boot row expects no action extra.
        String[][] cases = {
                {Intent.ACTION_BOOT_COMPLETED, "loader - BOOT_COMPLETED", null},
                {ConnectivityManager.CONNECTIVITY_ACTION, "loader - CONNECTIVITY_CHANGE",
                        ConnectivityManager.CONNECTIVITY_ACTION},
                {Intent.ACTION_USER_PRESENT, "loader - USER_PRESENT", Intent.ACTION_USER_PRESENT},
        };
        // getNextStartedService takes one intent off the queue, so each broadcast is checked on
        // its own.
        for (String[] c : cases) {
            app.sendBroadcast(new Intent(c[0]));
            idle();
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(c[0], TimeTaskService.class.getName(), service.getComponent().getClassName());
            assertEquals(c[1], service.getStringExtra("who"));
            assertEquals(c[2], service.getStringExtra("action"));
        }
        // The service's own action starts nothing, and the queue stays empty.
        app.sendBroadcast(new Intent("com.Qunar.TimeTask"));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cookieSyncSetsTheCookiesOnEveryPageLoad() throws Exception {
        startBackend("1.0", "", "");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        PushManager.getInstance().initialize(app);
        idle();
        // Clears all cookies, so every cookie checked below comes from this page load.
        CookieManager.getInstance().removeAllCookies(null);

        HyWebBaseActivity web = openContainer();
        assertEquals("Android", cookie("platform"));
        assertEquals("device-7", cookie("uuid"));
        assertEquals("1.0", cookie("version"));
        assertEquals(PushManager.getInstance().getClientid(app), cookie("deviceToken"));
        // QN241 holds URL-encoded JSON, which is decoded and parsed to read vid.
        assertEquals("60001100", new JSONObject(URLDecoder.decode(cookie("QN241"), "utf-8")).getString("vid"));
        String csrf = cookie("csrfToken");
        assertEquals(15, csrf.length());

        // The page opens a second page through the bridge: its load sets them again.
        CookieManager.getInstance().removeAllCookies(null);
        WebView page = StartExample.find(web.getWindow().getDecorView(), WebView.class);
        // A webview.open bridge frame for a second page on the same host.
        String frame = "{\"handlerName\":\"webview.open\",\"callbackId\":\"cb1\",\"data\":{\"url\":\""
                + App.HOST + "/h5/group/pullnew/next?hybridid=laxin\",\"name\":\"next\"}}";
        shadowOf(page).getWebChromeClient().onJsPrompt(page, App.HOME_URL, frame, "__bridge__",
                new JsPromptResult(result -> { }));
        idle();
        assertEquals("device-7", cookie("uuid"));
        // A new csrfToken is made on each load, so it differs from the first one.
        assertNotEquals(csrf, cookie("csrfToken"));
    }

    private HyWebBaseActivity openContainer() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(HyWebBaseActivity.class.getName(), open.getComponent().getClassName());
        // Only create runs; the load and cookies checked by the callers are already in place after
        // onCreate.
        return Robolectric.buildActivity(HyWebBaseActivity.class, open).create().get();
    }

    private void push(String payload) {
        // The action is built from the package name, and setPackage keeps delivery inside the app.
        Intent intent = new Intent("com.igexin.sdk.action." + app.getPackageName());
        intent.setPackage(app.getPackageName());
        intent.putExtra("action", 10001);
        // The payload is sent as UTF-8 bytes, the form PushReceiver reads it in.
        intent.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(intent);
        idle();
    }

    private void startBackend(String latest, String desc, String apkUrl) throws Exception {
        backend = new BackendStub(latest, desc, apkUrl);
        backend.start();
        // Set after start, so the base URL includes the bound port.
        System.setProperty(ServerApi.SERVER_PROPERTY, backend.getBaseUrl());
    }

    static String cookie(String name) {
        // Cookies are read for CookieSync.DOMAIN; getCookie gives null when none are set, and that
        // is treated as an empty list.
        String cookies = CookieManager.getInstance().getCookie(CookieSync.DOMAIN);
        for (String pair : cookies == null ? new String[0] : cookies.split(";")) {
            // A limit of 2 keeps any '=' inside the value, so "a=b=c" gives name "a" and value
            // "b=c"; a pair without '=' gives "".
            String[] kv = pair.trim().split("=", 2);
            if (kv[0].equals(name)) {
                return kv.length > 1 ? kv[1] : "";
            }
        }
        // Returns null when no cookie has that name.
        return null;
    }

    /** Waits until ServerApi's calls have answered, then runs what they posted to the main thread. */
    private static void awaitCalls() throws Exception {
        // Reads ServerApi's private static client by reflection, to reach its dispatcher.
        Field field = ServerApi.class.getDeclaredField("client");
        field.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) field.get(null)).getDispatcher();
        // Waits at most 10 s; if calls are still open after that, it moves on and the test's
        // assertions report the result.
        long end = System.currentTimeMillis() + 10000;
        // Queued calls are counted as well as running ones, because a queued call has not started
        // yet.
        while (dispatcher.getRunningCallCount() + dispatcher.getQueuedCallCount() > 0
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Runs the callbacks the finished calls posted to the main thread.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the looper clock forward by millis and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
