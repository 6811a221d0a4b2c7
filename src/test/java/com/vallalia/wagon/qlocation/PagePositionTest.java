package com.vallalia.wagon.qlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.HyWebBaseActivity;
import com.lantalio.hy.bridge.BridgeTest;

import des.qunar.com.campusbd.BackendStub;
import des.qunar.com.campusbd.StartExample;
import des.qunar.com.campusbd.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/**
 * A real page of HyWebBaseActivity (opened the way MainActivity opens it) asks for its position
 * through the bridge, or follows a cutorderapp:// link; fixes come through the location stand-in
 * from Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PagePositionTest {

    /**
     * Handler name put into every frame that ask builds; the page's bridge routes the prompt by
     * this name.
     */
    private static final String GET_POSITION = "geolocation.getCurrentPosition";

    /**
     * Its base URL is handed over through the campusbd.server system property before any activity
     * is built.
     */
    private BackendStub backend;
    private WebView webView;
    /**
     * simulateLocation pushes a fix to the listeners registered at that moment, while
     * setLastKnownLocation only changes what a later lookup returns.
     */
    private ShadowLocationManager locations;
    /**
     * Prefix of each callback id, so ids stay distinct even if two nanoTime reads are equal.
     */
    private int calls;

    @Before
    public void openPage() throws Exception {
        // Same latest version and empty description and URL that AppFlowTest uses in the cases
        // where no update dialog appears.
        backend = new BackendStub("1.0", "", "");
        backend.start();
        // Set before MainActivity is built, so the server calls it makes during setup reach this
        // backend.
        System.setProperty("campusbd.server", backend.getBaseUrl());
        // Taken before the activities start, so the location listeners they register land on this
        // same shadow.
        locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        // MainActivity's setup starts the web container; that started intent is replayed below to
        // build HyWebBaseActivity with the same page.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HyWebBaseActivity web = Robolectric.buildActivity(HyWebBaseActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the page's own loads after its start (bridge script, onBeforeShow) pass first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page's WebView, found in the decor view tree; every prompt and answer goes through
        // its shadow.
        webView = StartExample.find(web.getWindow().getDecorView(), WebView.class);
    }

    @After
    public void stopBackend() {
        // Cleared before stopping, so no later test resolves the server to a stopped port.
        System.clearProperty("campusbd.server");
        backend.stop();
    }

    @Test
    public void freshFixAnswersThePageAsAPosition() {
        // With enableHighAccuracy false, a network fix is accepted; idle() runs only tasks that
        // are already due, so the 5000 ms timeout never fires here.
        String id = ask("{\"enableHighAccuracy\":false,\"timeout\":5000}");
        Location fix = fix(LocationManager.NETWORK_PROVIDER, 39.98, 116.31);
        locations.simulateLocation(fix);
        idle();

        JSONObject answer = answer(id);
        assertTrue(answer.getBooleanValue("ret"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals("baidu", data.getString("type"));
        // The timestamp is the fix's own time, not the time of the answer.
        assertEquals(fix.getTime(), data.getLongValue("timestamp"));
        JSONObject coords = data.getJSONObject("coords");
        assertEquals(39.98, coords.getDoubleValue("latitude"), 1e-9);
        assertEquals(116.31, coords.getDoubleValue("longitude"), 1e-9);
        // fix() sets 52.5 m altitude and 1.5 m/s speed on every fix; speed gets a wider tolerance
        // because setSpeed stores a float.
        assertEquals(52.5, coords.getDoubleValue("altitude"), 1e-9);
        assertEquals(1.5, coords.getDoubleValue("speed"), 1e-6);
        // Accuracy is only checked for presence, not for value.
        assertTrue(coords.containsKey("accuracy"));
    }

    @Test
    public void secondCallWithinMaximumAgeAnswersFromTheCache() {
        // The first call takes a live fix, which the plugin then holds as its last fix.
        ask("{\"timeout\":5000}");
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 39.98, 116.31));
        idle();
        // A newer fix is known to the device, but the cached one is young enough.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 31.23, 121.47));

        // 600000 ms of maximumAge covers the few milliseconds since the first fix, so 39.98 comes
        // back within ask's idle and no new fix is needed.
        String cached = ask("{\"timeout\":5000,\"maximumAge\":600000}");
        JSONObject coords = answer(cached).getJSONObject("data").getJSONObject("coords");
        assertEquals(39.98, coords.getDoubleValue("latitude"), 1e-9);

        // Past maximumAge (wall-clock ms) a fresh fix is taken: the device's newer one.
        sleepPastAge();
        // After the 5 ms sleep, maximumAge 0 makes the held fix too old, so the device's last
        // known 31.23 fix answers during ask's idle; no simulateLocation follows.
        String fresh = ask("{\"timeout\":5000,\"maximumAge\":0}");
        coords = answer(fresh).getJSONObject("data").getJSONObject("coords");
        assertEquals(31.23, coords.getDoubleValue("latitude"), 1e-9);
    }

    @Test
    public void noFixWithinTheTimeoutAnswersError1() {
        // The 3000 ms timeout is measured on the main looper's clock, not on wall time.
        String id = ask("{\"timeout\":3000}");
        // At 2900 ms the timer is still pending, so no answer has been loaded yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(answered(id));

        // 2900 + 200 = 3100 ms passes the 3000 ms timeout, so the timer fires and loads the error
        // frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        JSONObject answer = answer(id);
        assertFalse(answer.getBooleanValue("ret"));
        assertEquals(1, answer.getIntValue("errcode"));
        // The error answer still carries coords, with an empty string as latitude.
        assertEquals("", answer.getJSONObject("data").getJSONObject("coords").getString("latitude"));
    }

    @Test
    public void fixAtOrBelowTheThresholdIsNotTakenAndAFixEndsTheTimeout() {
        ask("{\"timeout\":3000}");
        // This 39.98 fix becomes the plugin's last fix.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 39.98, 116.31));
        idle();

        // A zero fix reaches the plugin, which answers with the last fix it took.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 0, 0));
        // Makes the held fix older than the maximumAge 0 of the next call.
        sleepPastAge();
        // The 0,0 last known fix reaches the plugin but is not taken, so the answer repeats the
        // held 39.98 fix.
        String id = ask("{\"timeout\":3000,\"maximumAge\":0}");
        JSONObject answer = answer(id);
        assertTrue(answer.getBooleanValue("ret"));
        assertEquals(39.98, answer.getJSONObject("data").getJSONObject("coords").getDoubleValue("latitude"), 1e-9);

        // The fix stopped the timer: no error follows once the timeout has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // 3500 ms is past the 3000 ms timeout, and the last load is still the success frame, so no
        // error frame replaced it.
        assertTrue(answer(id).getBooleanValue("ret"));
    }

    @Test
    public void aSecondCallBeforeAFixStopsTheFirstAndNoTimeoutFollowsItsAnswer() {
        // The first call's id is dropped; only the second call's answer is checked.
        ask("{\"timeout\":3000}");
        String id = ask("{\"timeout\":3000}");
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 39.98, 116.31));
        idle();
        assertTrue(answer(id).getBooleanValue("ret"));
        // Neither the first call's client nor the app's own is left locating, and no timer of
        // theirs answers the page with an error afterwards.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // Ten seconds covers both 3000 ms timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(answer(id).getBooleanValue("ret"));
    }

    @Test
    public void aCallWithoutDataLocatesWithHighAccuracy() {
        // No options are sent; the answer to a GPS fix shows that the call still locates.
        String id = ask(null);
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.98, 116.31));
        idle();
        assertEquals(39.98, answer(id).getJSONObject("data").getJSONObject("coords").getDoubleValue("latitude"), 1e-9);
    }

    @Test
    public void cutOrderAppLinkCallsThePageBackWithTheAddressOfTheFix() {
        // The fix is delivered before the link, so the link handler has a location to report.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 39.98, 116.31));
        idle();

        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "cutorderapp://getLocation?version=2.1"));
        idle();

        String url = shadowOf(webView).getLastLoadedUrl();
        String prefix = "javascript:window.nativeCallback(";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(")"));
        // Strips the callback prefix and the closing parenthesis, leaving the JSON argument.
        JSONObject result = JSON.parseObject(url.substring(prefix.length(), url.length() - 1));
        // pathname is the link's path, and version is copied from its query parameter.
        assertEquals("/getLocation", result.getString("pathname"));
        assertEquals("2.1", result.getString("version"));
        // Robolectric's Geocoder finds no address, so the address names the fix's coordinates.
        assertTrue(result.getString("address"), result.getString("address").contains("39.98,116.31"));
    }

    /** The page's bridge frame, as its prompt(frame, '__bridge__') hands it to the web view. */
    private String ask(String data) {
        // For example "js_1_" followed by the nanoTime value; calls makes the number unique within
        // the test.
        String id = "js_" + (++calls) + "_" + System.nanoTime();
        JSONObject frame = new JSONObject();
        frame.put("handlerName", GET_POSITION);
        frame.put("callbackId", id);
        // The options are nested as a JSON object, not as a string.
        frame.put("data", JSON.parseObject(data));
        // The prompt result is ignored; the answer arrives later as a javascript URL load.
        JsPromptResult result = new JsPromptResult(r -> { });
        // true means the bridge took the __bridge__ prompt.
        assertTrue(shadowOf(webView).getWebChromeClient()
                .onJsPrompt(webView, webView.getUrl(), frame.toJSONString(), "__bridge__", result));
        // Runs the due tasks, so an answer that needs no new fix is already loaded when ask
        // returns.
        idle();
        return id;
    }

    private boolean answered(String id) {
        // Only the latest load is looked at, so an answer overwritten by a later load reads as
        // unanswered.
        String url = shadowOf(webView).getLastLoadedUrl();
        // Short-circuits, so BridgeTest.frame only parses bridge answer URLs.
        return url != null && url.startsWith("javascript:WebViewJavascriptBridge._android2js(")
                && id.equals(BridgeTest.frame(url).getString("responseId"));
    }

    /** responseData of the bridge frame last loaded into the page, which must answer id. */
    private JSONObject answer(String id) {
        // The last URL is the failure message, to show what was loaded instead.
        assertTrue(shadowOf(webView).getLastLoadedUrl(), answered(id));
        JSONObject responseData = BridgeTest.frame(shadowOf(webView).getLastLoadedUrl()).getJSONObject("responseData");
        assertNotNull(responseData);
        return responseData;
    }

    private static Location fix(String provider, double latitude, double longitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(52.5);
        fix.setSpeed(1.5f);
        fix.setAccuracy(20);
        // Wall-clock time, which maximumAge is compared against; elapsedRealtimeNanos comes from
        // Robolectric's clock instead.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    private static void sleepPastAge() {
        try {
            // Real time moves on while the looper is paused, so after 5 ms any held fix is older
            // than a maximumAge of 0.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs only the tasks already due and leaves the clock where it is, so pending timeouts
        // stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
