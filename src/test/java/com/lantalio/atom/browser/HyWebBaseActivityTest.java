/*
 * Robolectric tests that drive HyWebBaseActivity through its real pages and web views.
 * RecordingWebView keeps every url loaded, so frames() can read back what native sent a page, and
 * forgets what it returns. prompt() and call() play a page's bridge calls into the chrome client.
 * Each test starts the activity with JSON in the "params" extra and idles the paused main looper
 * so posted work runs. It then checks the page stack under atom_browser_layout, the decoded
 * frames, the intents started and the activity result.
 */
package com.lantalio.atom.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.lantalio.atom.browser.model.QWebInfo;
import com.lantalio.atom.browser.view.HyView;
import com.lantalio.atom.browser.view.title.*;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

/**
 * The web container. A page calls native as the bridge script does (prompt(frame, '__bridge__'));
 * what native sends a page is read from the javascript: urls loaded into its web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HyWebBaseActivityTest.RecordingWebView.class)
public class HyWebBaseActivityTest {

    /**
     * The base of every page url. The tests compare urls built from it, so only its paths matter.
     */
    private static final String HOST = "https://touch.vallalia.com/h5/";
    /**
     * What native sends a page is a loadUrl call with this prefix and one quoted argument.
     */
    private static final String PREFIX = "javascript:WebViewJavascriptBridge._android2js('";
    /**
     * The frames a page receives, in this order, when the page above it closes. The tests read the
     * back data from the fourth one.
     */
    private static final List<String> CLOSED = Arrays.asList("webview.onBeforeShow", "webview.onShow",
            "webview.targetClosed", "webview.onReceiveData");

    /** Keeps every url a web view loads. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per web view, since each WebView has its own shadow; frames() empties it.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            loaded.add(url);
            // Passing the call on keeps ShadowWebView's own record, which getLastLoadedUrl reads.
            super.loadUrl(url, headers);
        }
    }

    @Before
    public void forgetActivitiesOfOtherTests() {
        // HyActivityManager is a singleton for the whole process. Activities left over from
        // earlier tests would let a back by name reach their pages.
        HyActivityManager.getInstance().getActivityItems().clear();
    }

    private static JSONObject json(String text) {
        // fastjson reads the single quotes and unquoted keys the tests write.
        return JSON.parseObject(text);
    }

    private static String page(String path, String name) {
        // For example, page("home", "home") gives {url:'<HOST>home', name:'home'}.
        return "{url:'" + HOST + path + "', name:'" + name + "'}";
    }

    private static HyWebBaseActivity start(String params) {
        // Serializing again turns the loose test JSON into strict JSON for the extra.
        return launch(new Intent(RuntimeEnvironment.getApplication(), HyWebBaseActivity.class)
                .putExtra("params", json(params).toJSONString()));
    }

    private static HyWebBaseActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume. idle then runs what those
        // steps posted, such as the first load.
        HyWebBaseActivity activity = Robolectric.buildActivity(HyWebBaseActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // The main looper is paused in these tests, so posted runnables run only when it is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the clock forward so that delayed posts due within ms run. The back-key tests use
        // it to stop just before 500 ms and then at 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void press(View view) {
        view.performClick();
        idle();
    }

    private static void backKey(Activity a) {
        // Sends both down and up, as a real press does.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static int pages(Activity a) {
        // Every page is one HyView child of this layout, so the count is the depth of the stack.
        return ((FrameLayout) a.findViewById(R.id.atom_browser_layout)).getChildCount();
    }

    private static HyView top(Activity a) {
        // The last child is the page on top.
        return (HyView) ((FrameLayout) a.findViewById(R.id.atom_browser_layout)).getChildAt(pages(a) - 1);
    }

    private static WebView web(HyView page) {
        // The WebView is the first child of pub_hy_prview inside the page's HyPRWebView.
        return (WebView) ((ViewGroup) page.getHyPRWebView().findViewById(R.id.pub_hy_prview)).getChildAt(0);
    }

    private static List<String> loaded(WebView web) {
        return ((RecordingWebView) Shadow.extract(web)).loaded;
    }

    /** The close button: HyView adds it after its title container and web view. */
    private static ImageView closeButton(HyView page) {
        return (ImageView) page.getChildAt(2);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void prompt(HyView page, String frame) {
        WebView web = web(page);
        // The "__bridge__" default value marks the prompt as a bridge frame. The result's listener
        // does nothing, because the answer comes back through loadUrl.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(), frame, "__bridge__", new JsPromptResult(r -> { }));
        // Idling lets the answers that native posts reach the recorder.
        idle();
    }

    private static void call(HyView page, String handlerName, String callbackId, String data) {
        // data is pasted in raw, so "null" sends a null data field and "{}" sends an empty object.
        prompt(page, json("{handlerName:'" + handlerName + "', callbackId:'" + callbackId + "', data:" + data + "}").toJSONString());
    }

    /** The frames the page got through _android2js since the last look, in order. */
    private static List<JSONObject> frames(HyView page) {
        // For a url of PREFIX + "'{...}')", the substring starts at the opening quote, one
        // character before the end of PREFIX, and drops the closing parenthesis. JSON.parse
        // unquotes the literal and parseObject reads the frame.
        List<String> urls = loaded(web(page));
        // the argument is a JS string literal, which fastjson reads too
        List<JSONObject> frames = urls.stream().filter(u -> u.startsWith(PREFIX))
                .map(u -> JSON.parseObject((String) JSON.parse(u.substring(PREFIX.length() - 1, u.length() - 1))))
                .collect(Collectors.toList());
        // Clearing means each later look sees only the frames sent after this one.
        urls.clear();
        return frames;
    }

    private static JSONObject find(List<JSONObject> frames, String key, String value) {
        // Returns the first frame whose key equals value, or null, so a handler that was never
        // sent shows as null.
        return frames.stream().filter(f -> value.equals(f.getString(key))).findFirst().orElse(null);
    }

    /** The data of the page's next navigation.click, or null. */
    private static JSONObject click(HyView page) {
        JSONObject click = find(frames(page), "handlerName", "navigation.click");
        return click == null ? null : click.getJSONObject("data");
    }

    private static JSONObject answer(List<JSONObject> frames, String callbackId) {
        // Native answers a call with responseId set to the call's callbackId. A missing answer
        // fails the test here with a NullPointerException.
        return find(frames, "responseId", callbackId).getJSONObject("responseData");
    }

    private static List<String> names(List<JSONObject> frames) {
        // The handler names in the order they arrived, for comparing with CLOSED.
        return frames.stream().map(f -> f.getString("handlerName")).collect(Collectors.toList());
    }

    @Test
    public void opensTheUrlWithTheUserAgentSuffixAndTheCloseButton() {
        String url = HOST + "home?hybridid=start";
        HyWebBaseActivity a = start("{url:'" + url + "', name:'home'}");
        WebView web = web(top(a));
        // The url, with its hybridid parameter, is the first load and arrives unchanged.
        assertEquals(url, loaded(web).get(0));
        GlobalEnv env = GlobalEnv.getInstance();
        // The user agent gains a space, the scheme, a slash and the vid at its end.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" " + env.getScheme() + "/" + env.getVid()));

        ImageView close = closeButton(top(a));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // The close button finishes the whole activity.
        assertTrue(a.isFinishing());
        // once the page has loaded, the button goes
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The button hides after a short delay, within 200 ms here.
        idleFor(200);
        assertEquals(View.GONE, close.getVisibility());
    }

    @Test
    public void openStacksAPageAndBackHandsItsDataToThePageBelow() {
        HyWebBaseActivity a = start(page("home", "home"));
        HyView home = top(a);
        // Drops the frames the home page got when it started.
        frames(home);
        call(home, "webview.open", "c1", "{url:'" + HOST + "detail', name:'detail', data:{k:1}}");
        // webview.open stacks a second page in the same activity.
        assertEquals(2, pages(a));
        HyView detail = top(a);
        assertEquals(HOST + "detail", loaded(web(detail)).get(0));
        // The opener's call is answered with ret true.
        assertTrue(answer(frames(home), "c1").getBooleanValue("ret"));

        call(detail, "webview.getInitData", "c2", "null");
        // getInitData gives the data that was handed to webview.open.
        assertEquals(1, answer(frames(detail), "c2").getJSONObject("data").getIntValue("k"));
        call(detail, "view.list", "c3", "{}");
        JSONArray list = answer(frames(detail), "c3").getJSONObject("data").getJSONArray("list");
        // view.list has home at index 1 and the new page at index 2.
        assertEquals("home", list.getJSONObject(1).getString("name"));
        assertEquals(HOST + "detail", list.getJSONObject(2).getString("url"));

        // A back without a name pops only the top page and hands its data to the page below.
        call(detail, "webview.back", "c4", "{data:{r:'ok'}}");
        assertEquals(1, pages(a));
        List<JSONObject> back = frames(home);
        assertEquals(CLOSED, names(back));
        assertEquals("ok", back.get(3).getJSONObject("data").getString("r"));
        // A page remains, so the activity stays open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void backWithANameReturnsToThatPageInThisOrAnOlderActivity() {
        HyWebBaseActivity first = start(page("home", "home"));
        HyView home = top(first);
        call(home, "webview.open", "o1", page("list", "list"));
        Bundle extras = new Bundle();
        extras.putString("params", json(page("detail", "detail")).toJSONString());
        // Opening through HyActivityManager starts a second activity for a result, with
        // REQUEST_CODE, instead of stacking a page.
        HyActivityManager.getInstance().startActivity(first, extras);
        ShadowActivity.IntentForResult started = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(HyWebBaseActivity.REQUEST_CODE, started.requestCode);
        // Robolectric records started activities without launching them, so the recorded intent is
        // launched here.
        HyWebBaseActivity second = launch(started.intent);
        HyView detail = top(second);
        call(detail, "webview.open", "o2", page("more", "more"));
        frames(home);
        frames(detail);

        // A name found in this activity pops the pages above that page, here only "more".
        call(top(second), "webview.back", "b1", "{name:'detail', data:{x:1}}");
        assertEquals(1, pages(second));
        List<JSONObject> toDetail = frames(detail);
        assertEquals(CLOSED, names(toDetail));
        assertEquals(1, toDetail.get(3).getJSONObject("data").getIntValue("x"));

        // A name found only in the older activity finishes this one and pops that activity down to
        // the named page.
        call(detail, "webview.back", "b2", "{name:'home', data:{y:2}}");
        assertTrue(answer(frames(detail), "b2").getBooleanValue("ret"));
        assertTrue(second.isFinishing());
        assertEquals(1, pages(first));
        List<JSONObject> toHome = frames(home);
        assertEquals(CLOSED, names(toHome));
        assertEquals(2, toHome.get(3).getJSONObject("data").getIntValue("y"));
    }

    @Test
    public void backKeyAsksThePageThenLeavesAndTheLastPageFinishesWithItsData() {
        HyWebBaseActivity a = start(page("home", "home"));
        HyView home = top(a);
        call(home, "webview.open", "o1", page("detail", "detail"));
        HyView detail = top(a);
        frames(home);
        frames(detail);

        // The back key first asks the top page, through a navigation.click whose button is "left".
        backKey(a);
        assertEquals("left", click(detail).getString("button"));
        // With no answer, the page leaves at 500 ms; one ms before that, it is still there.
        idleFor(499);
        assertEquals(2, pages(a));
        idleFor(1);
        assertEquals(1, pages(a));
        assertEquals(CLOSED, names(frames(home)));

        // a null field is left out of the result
        prompt(home, "{handlerName:'webview.back', callbackId:'b1', data:{data:{n:1, s:'x', d:1.5, t:true, z:null}}}");
        assertTrue(a.isFinishing());
        // webview.back on the last page finishes the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // Each field becomes an extra of its own type, and the whole object also goes into
        // "hydata" as JSON text.
        assertEquals(1, result.getIntExtra("n", 0));
        assertEquals("x", result.getStringExtra("s"));
        assertEquals(1.5, result.getDoubleExtra("d", 0), 0);
        assertTrue(result.getBooleanExtra("t", false));
        assertFalse(result.hasExtra("z"));
        assertEquals(json("{n:1, s:'x', d:1.5, t:true}"), json(result.getStringExtra("hydata")));
    }

    /** HyView.build gives a page the transparent bar (url with type=tran) or none; normal and
     * segment bars come from HyView.getITitleView with the page's listener on them. */
    @Test
    public void titleBarsReportPressesAsNavigationClickAndRefreshRedraws() {
        // type=tran gives the transparent bar, and the navigation object sets its right buttons.
        HyWebBaseActivity a = start("{url:'" + HOST + "t?type=tran', name:'t', navigation:{"
                + "right:[{style:'text',text:'Edit',name:'edit'}]}}");
        HyView page = top(a);
        TextView right = page.findViewById(R.id.browser_right_text);
        assertEquals("Edit", right.getText().toString());
        assertEquals(View.GONE, closeButton(page).getVisibility());
        frames(page);
        press(right);
        // A pressed button reports its name under "button" in navigation.click.
        assertEquals("edit", click(page).getString("button"));
        // navigation.refresh redraws the bar from the new navigation data, replacing both the text
        // and the name the button reports.
        call(page, "navigation.refresh", "r1", "{right:[{style:'text',text:'Done',name:'done'}]}");
        assertEquals("Done", right.getText().toString());
        press(right);
        assertEquals("done", click(page).getString("button"));

        ITitleView normal = page.getITitleView(
                "{type:'navibar-normal', navigation:{title:{style:'text',text:'Hi'}, right:{style:'text',text:'Go'}}}");
        assertTrue(normal instanceof NormalTitleView);
        assertEquals("Hi", text(normal.getTitleView(), R.id.browser_title_text));
        press(normal.getTitleView().findViewById(R.id.browser_right));
        // This right button has no name and reports its place, "right".
        assertEquals("right", click(page).getString("button"));
        // a title without a style still gets the normal bar
        ITitleView plain = page.getITitleView("{type:'navibar-normal', navigation:{title:{text:'Hi'}, right:{style:'text',text:'Go'}}}");
        assertEquals("Go", text(plain.getTitleView(), R.id.browser_right_text));

        ITitleView segment = page.getITitleView("{type:'navibar-normal', navigation:{title:{style:'segment',"
                + " segments:[{title:'A',name:'a',isChecked:true},{title:'B',name:'b'}]}}}");
        assertTrue(segment instanceof SegmentTitleView);
        press(segment.getTitleView().findViewById(R.id.browser_rb_right));
        // A segment reports its name under "name", not under "button".
        assertEquals("b", click(page).getString("name"));

        // navibar-none gives a bar object whose view is null.
        assertNull(page.getITitleView("{type:'navibar-none'}").getTitleView());
    }

    @Test
    public void qWebInfoParamsOpenAPlainBrowserPageWithItsBar() {
        // The QWebInfo.TAG key opens the plain browser layout instead of a hybrid page.
        HyView page = top(start("{url:'https://example.org/doc', name:'doc', " + QWebInfo.TAG + ":{}}"));
        WebView web = web(page);
        assertEquals("https://example.org/doc", loaded(web).get(0));
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Docs");
        // The page title received by the chrome client fills the bar.
        assertEquals("Docs", text(page, R.id.atom_browser_txTitle));

        // the bar's back button goes back in the page's history
        View back = page.findViewById(R.id.atom_browser_btnBack);
        frames(page);
        shadowOf(web).setCanGoBack(true);
        press(back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The page is sent no frame for this press.
        assertNull(click(page));
    }

    @Test
    public void linksAndSchemePluginsGoOutThroughTheDispatcher() {
        HyWebBaseActivity a = start(page("home", "home"));
        HyView page = top(a);
        WebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String scheme = GlobalEnv.getInstance().getScheme();

        // A url with the app's scheme is kept out of the web view and sent as an ACTION_VIEW
        // intent, and the activity stays open.
        assertTrue(client.shouldOverrideUrlLoading(web, scheme + "://hy/page?x=1"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(scheme + "://hy/page?x=1", out.getDataString());
        assertFalse(a.isFinishing());

        call(page, "sendScheme", "s1", "{scheme:'" + scheme + "://hy/a'}");
        // sendScheme starts its scheme the same way.
        assertEquals(scheme + "://hy/a", shadowOf(a).getNextStartedActivity().getDataString());

        // answered when the scheme's target reports under HyCallbackId
        call(page, "sendSchemeForResult", "s2", "{scheme:'" + scheme + "://hy/b'}");
        out = shadowOf(a).getNextStartedActivity();
        assertTrue(out.getDataString().startsWith(scheme + "://hy/b?HyCallbackId="));
        frames(page);
        ProjectManager.getInstance().setJsResponseResultSucess(out.getData().getQueryParameter("HyCallbackId"), json("{ok:1}"));
        idle();
        JSONObject answer = answer(frames(page), "s2");
        assertTrue(answer.getBooleanValue("ret"));
        assertEquals(1, answer.getJSONObject("data").getIntValue("ok"));

        // hybrid_back_to_origin=true sends the url out and then finishes the activity.
        String origin = HOST + "pay?hybrid_back_to_origin=true";
        assertTrue(client.shouldOverrideUrlLoading(web, origin));
        assertEquals(origin, shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aLoadErrorShowsTheFailedViewAndRetryReloads() {
        HyView page = top(start(page("home", "home")));
        WebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View failed = page.findViewById(R.id.pub_hy_ll_network_failed);
        View loading = page.findViewById(R.id.pub_hy_llLoading);
        client.onPageStarted(web, HOST + "home", null);
        // The first load completes, so the later error hits a page that has already loaded.
        client.onPageFinished(web, HOST + "home");
        idleFor(200);

        client.onPageStarted(web, HOST + "next", null);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", HOST + "next");
        // A load error shows the failed view.
        assertEquals(View.VISIBLE, failed.getVisibility());
        page.findViewById(R.id.pub_hy_btn_retry).performClick();
        // With a network, retry hides that view, shows the loading view and reloads once.
        assertEquals(View.GONE, failed.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // without a network, retry leaves the failed view
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", HOST + "next");
        // Cleared so that any load made by the retry below would show.
        loaded(web).clear();
        page.findViewById(R.id.pub_hy_btn_retry).performClick();
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(loaded(web).isEmpty());
    }

    @Test
    public void backKeyRules() {
        HyWebBaseActivity a = start(page("home", "home"));
        call(top(a), "webview.open", "o1", page("p2", "p2"));
        HyView p2 = top(a);
        call(p2, "webview.open", "o2", page("p3", "p3"));
        // a second press while the page decides makes no second leave
        backKey(a);
        backKey(a);
        idleFor(600);
        // Three pages became two, so the second press did not cause a second leave.
        assertEquals(2, pages(a));

        // the page answering true keeps it; false leaves at once
        frames(p2);
        backKey(a);
        // The back key's navigation.click carries a callbackId, which the page answers as
        // responseId.
        String id = find(frames(p2), "handlerName", "navigation.click").getString("callbackId");
        prompt(p2, "{responseId:'" + id + "', responseData:{data:true}}");
        // A full second, well past 500 ms, shows that the answer true cancelled the leave.
        idleFor(1000);
        assertEquals(2, pages(a));
        backKey(a);
        id = find(frames(p2), "handlerName", "navigation.click").getString("callbackId");
        prompt(p2, "{responseId:'" + id + "', responseData:{data:false}}");
        // false makes the page leave without waiting for the timer.
        assertEquals(1, pages(a));

        // back to a name no page has: error -1 and the page stays
        HyView home = top(a);
        frames(home);
        call(home, "webview.back", "u1", "{name:'nowhere'}");
        JSONObject error = answer(frames(home), "u1");
        assertEquals(-1, error.getIntValue("errcode"));
        assertFalse(a.isFinishing());
        // so is a back without data
        call(home, "webview.back", "u2", "null");
        assertEquals(-1, answer(frames(home), "u2").getIntValue("errcode"));
        assertFalse(a.isFinishing());

        // the back key on the last page finishes without a result
        backKey(a);
        idleFor(500);
        // After 500 ms with no answer the last page finishes, and RESULT_CANCELED shows that no
        // result was set.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void linkAndSchemeRules() {
        HyWebBaseActivity a = start(page("home", "home"));
        HyView page = top(a);
        WebView web = web(page);
        // a link with hybrid_back_to_origin other than true loads in the same web view
        String url = HOST + "pay?hybrid_back_to_origin=false";
        // The link is handled here, but it loads in the same web view and starts no intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());

        // another scheme is refused with -1 and goes nowhere
        frames(page);
        call(page, "sendScheme", "s1", "{scheme:'other://hy/a'}");
        JSONObject error = answer(frames(page), "s1");
        assertEquals(-1, error.getIntValue("errcode"));
        // A refused scheme starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());

        // a result is delivered once
        call(page, "sendSchemeForResult", "s2", "{scheme:'" + GlobalEnv.getInstance().getScheme() + "://hy/b'}");
        String id = shadowOf(a).getNextStartedActivity().getData().getQueryParameter("HyCallbackId");
        ProjectManager.getInstance().setJsResponseResultSucess(id, json("{n:1}"));
        // The later error for the same id is dropped, so the page gets only one answer.
        ProjectManager.getInstance().setJsResponseResultError(id, 9, "late", null);
        idle();
        List<JSONObject> answers = frames(page);
        assertEquals(1, answers.size());
        assertTrue(answer(answers, "s2").getBooleanValue("ret"));
    }

    @Test
    public void titleBarRules() {
        HyView page = top(start("{url:'" + HOST + "t?type=tran', name:'t', navigation:{right:["
                + "{style:'text',text:'Share',name:'share'},{style:'text',text:'Fav',name:'fav'}]}}"));
        TextView first = page.findViewById(R.id.browser_right_text);
        // The second right button has its own view id.
        TextView second = page.findViewById(R.id.browser_right_text2);
        frames(page);
        // share stays native; other buttons reach the page
        press(first);
        // Pressing share sends the page nothing.
        assertNull(click(page));
        press(second);
        assertEquals("fav", click(page).getString("button"));
    }
}
