/*
 * Drives the hybrid bridge of a real HyWebBaseActivity under Robolectric, from both the page side
 * and the native side. open() starts the activity with a params extra and keeps its HyView and
 * WebView. prompt() hands a JSON frame to the chrome client's onJsPrompt with the '__bridge__'
 * default. lastFrame() and frame() decode the answer from the last javascript: URL the web view
 * loaded, and call() joins these the way a page's invoke() does. Each test must call open() first,
 * because the controller, page and web fields are set only there; idle() drains the main looper so
 * posted loads happen before any assertion.
 */
package com.lantalio.hy.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.HyActivityManager;
import com.lantalio.atom.browser.HyWebBaseActivity;
import com.lantalio.atom.browser.view.HyView;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

import des.qunar.com.campusbd.StartExample;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/**
 * The bridge jobs, run on a real page of a real HyWebBaseActivity: the page's frames enter as its
 * prompt(frame, '__bridge__') reaches the web view's chrome client, native answers are read back
 * from the javascript:WebViewJavascriptBridge._android2js('...') URL the web view loads.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Every native-to-page answer URL starts with this prefix and ends with "')"; frame() strips
     * both to reach the escaped literal.
     */
    private static final String ANSWER = "javascript:WebViewJavascriptBridge._android2js('";
    /**
     * The hybrid id is appended as the query value; the first test shows that this value picks the
     * page's project.
     */
    private static final String PAGE = "https://touch.vallalia.com/h5/group/page?hybridid=";

    private ActivityController<HyWebBaseActivity> controller;
    private HyView page;
    private WebView web;
    /**
     * Counter behind call()'s callback ids, so the calls in one test send js_1, js_2 and so on;
     * JUnit makes a new instance for each test, which starts it again at zero.
     */
    private int ids;

    @After
    public void close() {
        // Null when the test never reached open(), so teardown has nothing to close.
        if (controller != null) {
            // Takes the activity down through its lifecycle in order, so each test leaves no live
            // page behind.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void pageCallReachesPluginAndAnswerComesBack() {
        // Init data with a quote, a backslash and a newline: the answer must survive the
        // single-quoted JavaScript literal it travels in.
        JSONObject initData = new JSONObject();
        // In Java this text holds an apostrophe, one backslash, double quotes and a real newline;
        // frame() rejects a raw quote or newline, so the answer must escape each one for the round
        // trip below to pass.
        initData.put("note", "it's a \\ \"q\"\nline");
        open("bridgetest", initData);
        assertEquals("the url's hybridid chooses the project", "bridgetest",
                page.getHyPRWebView().getProject().getHybridId());

        JSONObject ok = call("webview.getInitData", null);
        assertEquals(Boolean.TRUE, ok.getBoolean("ret"));
        assertEquals(0, ok.getIntValue("errcode"));
        assertEquals("", ok.getString("errmsg"));
        // The whole object is compared, so every escaped character has to come back unchanged.
        assertEquals(initData, ok.getJSONObject("data"));

        // A missing parameter object is answered as a normal failure frame, with errcode -1 and
        // the fixed message below, rather than with no answer.
        JSONObject failed = call("webview.attribute", null);
        assertEquals(Boolean.FALSE, failed.getBoolean("ret"));
        assertEquals(-1, failed.getIntValue("errcode"));
        assertEquals("参数为空！", failed.getString("errmsg"));

        // An unknown handler is still answered under its callback id, and the message must name
        // the handler.
        JSONObject unknown = call("no.such.api", new JSONObject());
        assertEquals(Boolean.FALSE, unknown.getBoolean("ret"));
        assertEquals(-1, unknown.getIntValue("errcode"));
        assertTrue(unknown.getString("errmsg").contains("no.such.api"));
    }

    @Test
    public void nativeRequestReachesWaitingResponseOnce() {
        open("bridgerequest", null);
        // Array and list because the anonymous class can only capture effectively final locals;
        // their contents can still change.
        final int[] starts = {0};
        final List<JSONObject> replies = new ArrayList<>();
        INativeResponse waiting = new INativeResponse() {
            @Override
            public void start() {
                starts[0]++;
            }

            @Override
            public void receive(JSONObject responseData) {
                replies.add(responseData);
            }
        };
        JSONObject ask = new JSONObject();
        ask.put("q", 1);
        // Native-to-page request: the frame is loaded into the page, and idle() lets the posted
        // load happen before lastFrame() reads it.
        page.requestTo("page.question", page.getHyPRWebView(), waiting, ask);
        idle();

        JSONObject request = lastFrame();
        assertEquals("page.question", request.getString("handlerName"));
        assertEquals(ask, request.getJSONObject("data"));
        String callbackId = request.getString("callbackId");
        // Native ids must carry this prefix, which keeps them apart from the js_ ids that call()
        // makes for page requests.
        assertTrue(callbackId.startsWith("native"));
        // start() must run exactly once, when the request is sent and before any reply arrives.
        assertEquals(1, starts[0]);

        // The page's register() answer: {responseId: callbackId, responseData: {data: result}}.
        JSONObject reply = new JSONObject();
        reply.put("responseId", callbackId);
        JSONObject responseData = new JSONObject();
        responseData.put("data", 42);
        reply.put("responseData", responseData);
        // The same reply is delivered twice; the test requires one receive() only, so a reply that
        // matches a waiting response is used once.
        prompt(reply);
        prompt(reply);
        assertEquals(1, replies.size());
        assertEquals(42, replies.get(0).getIntValue("data"));
    }

    @Test
    public void pluginThatFailsToStartIsAnsweredWithAnError() {
        open("bridgebroken", null);
        // Registered after open(), by class name, into the project that page uses; the failing
        // onCreate must end as an error frame, and prompt() also checks that onJsPrompt still
        // returned true.
        page.getHyPRWebView().getProject().getPluginManager().addPlugin(Broken.class.getName());
        JSONObject answer = call("bridge.broken", null);
        assertEquals(Boolean.FALSE, answer.getBoolean("ret"));
        assertEquals(-1, answer.getIntValue("errcode"));
    }

    /** A registered plugin whose onCreate throws. */
    public static class Broken implements HyPlugin {
        @Override
        public void onCreate() {
            // Throws on start, so any handler call to this plugin fails before receiveJsMsg could
            // run.
            throw new IllegalStateException("no start");
        }

        @Override
        public void onDestory() {
        }

        /**
         * The annotation's name is the handler name that the test's call() sends.
         */
        @PluginAnnotation(name = "bridge.broken")
        @Override
        public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        }
    }

    @Test
    public void pageAsksTheUserBeforeItGetsTheLocation() {
        open("bridgegeo", null);
        final List<Boolean> granted = new ArrayList<>();
        // Calls the chrome client directly; the callback records only the allow flag of each
        // answer.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://touch.vallalia.com",
                (origin, allow, retain) -> granted.add(allow));
        // The grant must wait for a dialog button and must not be made during the call.
        assertTrue("nothing is granted before the user answers", granted.isEmpty());
        // Deny first, then allow on a second prompt: the list must read false, then true, so each
        // prompt is answered by its own dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://touch.vallalia.com",
                (origin, allow, retain) -> granted.add(allow));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(false, true), granted);
    }

    @Test
    public void networkGetTypeAnswersConnectionType() {
        open("bridgenet", null);
        ConnectivityManager cm = (ConnectivityManager) web.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Four cases: connected Wi-Fi gives wifi, connected mobile gives mobile, disconnected
        // Wi-Fi gives none, and no active network (null) also gives none.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        assertEquals("wifi", call("network.getType", null).getJSONObject("data").getString("type"));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals("mobile", call("network.getType", null).getJSONObject("data").getString("type"));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, false));
        assertEquals("none", call("network.getType", null).getJSONObject("data").getString("type"));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", call("network.getType", null).getJSONObject("data").getString("type"));
    }

    @Test
    public void deviceInfoAnswersGlobalEnv() {
        open("bridgedevice", null);
        JSONObject answer = call("native.getDeviceInfo", null);
        assertEquals(Boolean.TRUE, answer.getBoolean("ret"));
        JSONObject data = answer.getJSONObject("data");
        GlobalEnv env = GlobalEnv.getInstance();
        // The fixed vid is checked as well as the GlobalEnv value, so both must agree.
        assertEquals("60001100", data.getString("vid"));
        assertEquals(env.getVid(), data.getString("vid"));
        assertEquals(env.getUid(), data.getString("uid"));
        assertEquals(env.getUUID(), data.getString("uuid"));
        assertEquals(env.getGid(), data.getString("gid"));
        assertEquals(env.getPid(), data.getString("pid"));
        assertEquals(env.getCid(), data.getString("cid"));
        assertEquals(env.getSid(), data.getString("sid"));
        assertEquals(env.getMac(), data.getString("mac"));
        // versioninfo arrives as a JSON string inside data and is parsed on its own; its first
        // entry must be the app's own package.
        JSONArray versions = JSON.parseArray(data.getString("versioninfo"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                versions.getJSONObject(0).getString("packageName"));
    }

    @Test
    public void webviewAttributeRenamesPage() {
        open("bridgeattr", null);
        // Random suffix so the name cannot match a page that another test left registered in the
        // HyActivityManager singleton.
        String name = "renamed-" + UUID.randomUUID();
        JSONObject data = new JSONObject();
        data.put("name", name);
        assertEquals(Boolean.TRUE, call("webview.attribute", data).getBoolean("ret"));
        assertEquals(name, page.getName());
        assertNotNull("the renamed page is found by its new name", HyActivityManager.getInstance().hasWebView(name));
    }

    @Test
    public void pageGetsBridgeScriptFromAsset() throws Exception {
        open("bridgescript", null);
        String script;
        // "\A" matches only at the start of the input, so the one next() call returns the whole
        // asset as a single string.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open("hybrid/android-bridge@19f17717dcabe6dfbdf0b81064c0dddd.js");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            script = scanner.useDelimiter("\\A").next();
        }
        // Checks that the asset really is the bridge script, with the answer function and the
        // prompt tag that the tests above rely on.
        assertTrue(script.contains("_android2js") && script.contains("'__bridge__'"));

        // A page that finishes before any injection gets the script loaded whole.
        String url = PAGE + "bridgescript";
        // Started and finished with no progress step in between: the finish must load
        // "javascript:" plus the script; both sides are trimmed, so surrounding whitespace does
        // not count.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(("javascript:" + script).trim(), shadowOf(web).getLastLoadedUrl().trim());

        // A page whose address has an escape and a bare query mark: its checked injection compares
        // the address decoded on both sides, and a failed check after the page finished injects
        // the script plainly instead of checking again.
        String escaped = "https://touch.vallalia.com/h5/group/a%20b?";
        shadowOf(web).getWebViewClient().onPageStarted(web, escaped, null);
        // Half-way progress triggers the checked injection through evaluateJavascript rather than
        // loadUrl.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith(
                "===decodeURI('https://touch.vallalia.com/h5/group/a%20b'))})()"));
        shadowOf(web).getWebViewClient().onPageFinished(web, escaped);
        // Keeps the callback of the check evaluated when the page finished.
        ValueCallback<String> check = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // Blanks the last loaded URL, so afterwards it can only hold the injection started by the
        // callback.
        web.loadUrl("about:blank");
        // A "false" result after the finish has to inject the script plainly.
        check.onReceiveValue("false");
        assertEquals(("javascript:" + script).trim(), shadowOf(web).getLastLoadedUrl().trim());
        // No new evaluation may happen: the same callback is still the last one, so a failed check
        // is not run again.
        assertSame(check, shadowOf(web).getLastEvaluatedJavascriptCallback());
    }

    /**
     * Builds the params extra {url, name "first", data} as a JSON string. setup() takes the
     * activity through create, start and resume, and the views are found only after idle() has run
     * the posted work.
     */
    private void open(String hybridId, JSONObject data) {
        JSONObject params = new JSONObject();
        params.put("url", PAGE + hybridId);
        params.put("name", "first");
        params.put("data", data);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HyWebBaseActivity.class)
                .putExtra("params", params.toJSONString());
        controller = Robolectric.buildActivity(HyWebBaseActivity.class, intent).setup();
        idle();
        page = StartExample.find(controller.get().getWindow().getDecorView(), HyView.class);
        web = StartExample.find(page, WebView.class);
    }

    /** A page's invoke(): sends {handlerName, callbackId, data}, returns the answer's responseData. */
    private JSONObject call(String handlerName, JSONObject data) {
        // Pre-increment, so the first call in a test sends js_1.
        String callbackId = "js_" + (++ids);
        JSONObject frame = new JSONObject();
        frame.put("handlerName", handlerName);
        frame.put("callbackId", callbackId);
        frame.put("data", data);
        prompt(frame);
        JSONObject answer = lastFrame();
        // The answer must echo this id as responseId; otherwise it belongs to another request.
        assertEquals(callbackId, answer.getString("responseId"));
        return answer.getJSONObject("responseData");
    }

    private void prompt(JSONObject frame) {
        // The no-op JsPromptResult stands in for the web view's; the assert requires the chrome
        // client to return true, which by the WebChromeClient contract means it handled the
        // prompt.
        assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(), frame.toJSONString(),
                "__bridge__", new JsPromptResult(result -> { })));
        // Runs the posted answer load so that lastFrame() sees it.
        idle();
    }

    private JSONObject lastFrame() {
        return frame(shadowOf(web).getLastLoadedUrl());
    }

    /** Reads the frame back out of the single-quoted literal of an _android2js load. */
    public static JSONObject frame(String url) {
        // The URL itself is the assertion message, so a failure shows what was actually loaded.
        assertTrue(url, url.startsWith(ANSWER) && url.endsWith("')"));
        // Removes the prefix and the two closing characters "')".
        String literal = url.substring(ANSWER.length(), url.length() - 2);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            // A raw quote would end the JavaScript literal and a raw newline would break it, so
            // both must arrive escaped.
            assertFalse("unescaped quote or line break in " + literal, c == '\'' || c == '\n');
            if (c == '\\') {
                // A backslash consumes the next character: n, r and f become control characters,
                // and anything else stands for itself, so \' gives ' and \\ gives \. Example: a\nb
                // decodes to a, newline, b.
                c = literal.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'f' ? '\f' : c;
            }
            text.append(c);
        }
        return JSON.parseObject(text.toString());
    }

    private static NetworkInfo network(int type, boolean connected) {
        // Arguments: detailed state, network type, subtype 0, available true, and a coarse state
        // that matches the connected flag.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, including the answer loads that the bridge
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
