/*
 * Opens the hybrid debug screens the way the app opens them and drives them through their views.
 * open() starts a fragment from a fresh QFragmentActivity, and follow() builds the intent it
 * started into a second QFragmentActivity, so every screen is a real activity. pageList() picks a
 * tab of the check screen's pager and finds the ListView on that page; texts() reads one text out
 * of each adapter row. What the screens save is checked in files in the app's files directory and,
 * through loadAnew(), in a fresh copy of DebugSettingHelper whose static block reads those files
 * as a new start would.
 */
package com.lantalio.hy.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static java.util.Collections.singletonList;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantalio.core.basectx.activity.QFragmentActivity;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.R;
import com.lantalio.hy.debug.fragment.CheckFragment;
import com.lantalio.hy.debug.fragment.DeInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import des.qunar.com.campusbd.hyPlugins.EncryptRequest;

/**
 * The debug screens, opened as the app opens them: QFragmentActivity.startFragment, then the
 * started intent built into a QFragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    /**
     * The screens write into this application's files and external files directories, and the
     * tests prepare them there.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkFragmentShowsFiveTabsAndKeepsTabAndPageInStep() {
        // An empty bundle, so no "hybrid" extra is passed.
        Activity check = open(CheckFragment.class, new Bundle());
        LinearLayout tabs = (LinearLayout) check.findViewById(R.id.pub_hy_ln_top_navigation_content);
        ViewPager pager = (ViewPager) check.findViewById(R.id.pub_hy_vp_fragment_check);
        // The tab row and the pager must both have five entries, one tab for each page.
        assertEquals(5, tabs.getChildCount());
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("拉新配置", ((TextView) tabs.getChildAt(4)).getText().toString());
        // At start only the first tab has the selected colour.
        assertSelected(tabs, 0);

        // A swipe must move the pager one page and the tab highlight must follow it.
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertSelected(tabs, 1);

        // Tapping a tab must move the pager, and idle() has to let the smooth scroll finish.
        tabs.getChildAt(3).performClick();
        idle();
        assertEquals(3, pager.getCurrentItem());
        assertSelected(tabs, 3);
    }

    @Test
    public void settingsAreSavedReadBackOnNextStartAndSaveClosesTheScreen() throws Exception {
        Activity check = open(CheckFragment.class, new Bundle());
        View https = check.findViewById(R.id.pub_hy_tb_https);
        // DebugSettingHelper's static state can carry over from earlier tests, so the flags are
        // recorded here and the test asserts that they flipped, not an absolute value.
        boolean httpsBefore = DebugSettingHelper.isHttpsOpen();
        https.performClick();
        boolean hostWasOpen = DebugSettingHelper.isHostOpen();
        // Clicks whichever of the two host buttons changes the current state.
        check.findViewById(hostWasOpen ? R.id.pub_hy_host_close : R.id.pub_hy_host_open).performClick();

        ViewGroup rows = (ViewGroup) check.findViewById(R.id.pub_hy_root);
        // Three rows: a full one, one with no IP and one with no name; only the full row may be
        // saved.
        addHostRow(check, rows, "api.debug.test", "10.1.2.3");
        addHostRow(check, rows, "half.debug.test", "");
        addHostRow(check, rows, "", "10.9.9.9");
        check.findViewById(R.id.pub_hy_save).performClick();

        // Saving must also finish the screen.
        assertTrue(check.isFinishing());
        String hostText = read(new File(app.getFilesDir(), "hy_host.txt"));
        assertTrue(hostText, hostText.contains("api.debug.test 10.1.2.3"));
        assertFalse(hostText, hostText.contains("half.debug.test") || hostText.contains("10.9.9.9"));

        // The next start: the class loaded anew reads both files in its static block.
        Class<?> next = loadAnew(DebugSettingHelper.class);
        assertEquals("10.1.2.3", next.getMethod("getHostIP", String.class).invoke(null, "api.debug.test"));
        assertNull(next.getMethod("getHostIP", String.class).invoke(null, "half.debug.test"));
        assertEquals(!httpsBefore, next.getMethod("isHttpsOpen").invoke(null));
        assertEquals(!hostWasOpen, next.getMethod("isHostOpen").invoke(null));
    }

    @Test
    public void pluginPageListsTheHandlersOfTheProjectNamedByTheExtra() {
        // Adds EncryptRequest to the "dbg_plugins" project only. The plugin page (tab 2) opened
        // with that hybrid extra must list its handler beside network.getType, and the page for
        // another project must not list it.
        ProjectManager.getInstance().getProject("dbg_plugins").addPlugin(EncryptRequest.class.getName());

        List<String> names = texts(pageList(openCheck("dbg_plugins"), 2), R.id.pub_hy_tv_name_lvitem_plugin);
        assertTrue(names.toString(), names.contains("encrypt.post"));
        assertTrue(names.toString(), names.contains("network.getType"));

        List<String> other = texts(pageList(openCheck("dbg_other"), 2), R.id.pub_hy_tv_name_lvitem_plugin);
        assertFalse(other.toString(), other.contains("encrypt.post"));
    }

    @Test
    public void resourcePageListsHybridFilesAndDeletesOneOnlyOnConfirm() throws Exception {
        // Files in the "hybrid" folder of the external files directory are what the resource page
        // (tab 3) lists; the test expects exactly these two.
        File dir = new File(app.getExternalFilesDir(null), "hybrid");
        dir.mkdirs();
        File keep = new File(dir, "keep.zip");
        File gone = new File(dir, "gone.zip");
        write(keep, "k");
        write(gone, "g");

        Activity check = open(CheckFragment.class, new Bundle());
        ListView list = pageList(check, 3);
        List<String> names = texts(list, R.id.pub_hy_tv_name_lvitem_hy);
        assertEquals(2, names.size());

        int row = names.indexOf("gone.zip");
        // The view is null; the position and the id are both the row index.
        list.performItemClick(null, row, row);
        // The negative button must keep the file and the row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(gone.exists());
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, row, row);
        // The positive button must delete only the clicked file and refresh the list to the one
        // that remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(gone.exists());
        assertTrue(keep.exists());
        assertEquals(singletonList("keep.zip"), texts(list, R.id.pub_hy_tv_name_lvitem_hy));
    }

    @Test
    public void configPageShowsStoredUrlWithItsCookiesAndSavesANewUrl() {
        String url = "https://laxin.debug.test/page";
        // commit() writes at once, so loadConfig below reads the new URL.
        app.getSharedPreferences("LAXIN_DEBUG", Context.MODE_PRIVATE).edit().putString("url", url).commit();
        CookieManager.getInstance().setCookie(url, "sid=42");
        // A cookie whose value holds another "=" must be left out of the cookie list, which has to
        // show only sid with the value 42.
        CookieManager.getInstance().setCookie(url, "odd=x=y");
        // Loads the stored URL before the screen opens, so the config page (tab 4) shows it.
        LaxinSettingHelper.loadConfig(app);

        Activity check = open(CheckFragment.class, new Bundle());
        ListView cookies = pageList(check, 4);
        EditText urlText = (EditText) check.findViewById(R.id.atom_laxin_et_url);
        assertEquals(url, urlText.getText().toString());
        assertEquals(singletonList("sid"), texts(cookies, R.id.atom_laxin_cookie_name));
        assertEquals(singletonList("42"), texts(cookies, R.id.atom_laxin_cookie_item_value));

        String newUrl = "https://laxin.debug.test/other";
        urlText.setText(newUrl);
        // Save must write the preferences, update LaxinSettingHelper's URL and show the
        // confirmation toast.
        check.findViewById(R.id.atom_laxin_btn_save).performClick();
        assertEquals(newUrl, app.getSharedPreferences("LAXIN_DEBUG", Context.MODE_PRIVATE).getString("url", null));
        assertEquals(newUrl, LaxinSettingHelper.getDebugURL());
        assertEquals("URL已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logAndMessageButtonsShowTheirEntriesAndNativeButtonListsTheComponents() throws Exception {
        // Entries go under two different types, and each screen must list only its own type.
        DeInfoFragment.addString(DeInfoFragment.DE_LOG, "log-entry-for-test");
        DeInfoFragment.addString(DeInfoFragment.DE_MESSAGE, "message-entry-for-test");
        Activity check = open(CheckFragment.class, new Bundle());

        check.findViewById(R.id.pub_hy_setting_log).performClick();
        // The button starts a new screen, which follow() builds from the started intent.
        Activity log = follow(check);
        assertEquals("日志信息", text(log, R.id.pub_hy_tv_fra_debug_info));
        List<String> logs = texts((ListView) log.findViewById(R.id.pub_hy_lv_fra_debug_info), R.id.pub_hy_tv_name_lvitem_plugin);
        assertTrue(logs.toString(), logs.contains("log-entry-for-test"));
        assertFalse(logs.toString(), logs.contains("message-entry-for-test"));

        check.findViewById(R.id.pub_hy_setting_message).performClick();
        Activity msg = follow(check);
        assertEquals("前端消息", text(msg, R.id.pub_hy_tv_fra_debug_info));
        List<String> msgs = texts((ListView) msg.findViewById(R.id.pub_hy_lv_fra_debug_info), R.id.pub_hy_tv_name_lvitem_plugin);
        assertTrue(msgs.toString(), msgs.contains("message-entry-for-test"));
        assertFalse(msgs.toString(), msgs.contains("log-entry-for-test"));

        // A library file whose name has no two underscores names no component and is passed over.
        File data = new File(app.getExternalFilesDir(null), "data");
        data.mkdirs();
        write(new File(data, "libplain.so"), "");
        check.findViewById(R.id.pub_hy_native).performClick();
        Activity components = follow(check);
        ListView list = (ListView) components.findViewById(R.id.pub_hy_lv_activity_component);
        assertEquals(singletonList(app.getPackageName()), texts(list, R.id.pub_hy_tv_package_lvitem_com));
        assertEquals(singletonList("1.0"), texts(list, R.id.pub_hy_tv_version_lvitem_com));
        assertEquals(singletonList("内置包"), texts(list, R.id.pub_hy_tv_online_lvitem_com));
    }

    @Test
    public void savedHostRowsDropDeletedAndSpacedRowsAndKeepTheLaterDuplicate() {
        Activity check = open(CheckFragment.class, new Bundle());
        ViewGroup rows = (ViewGroup) check.findViewById(R.id.pub_hy_root);
        // The same host twice: the later IP must win. A name with a space must be dropped, and the
        // last row is deleted before saving.
        addHostRow(check, rows, "dup.debug.test", "10.0.0.1");
        addHostRow(check, rows, "dup.debug.test", "10.0.0.2");
        addHostRow(check, rows, "spaced debug.test", "10.0.0.3");
        addHostRow(check, rows, "del.debug.test", "10.0.0.4");
        int count = rows.getChildCount();
        // The delete button of the newest row must remove that row from the container at once.
        rows.getChildAt(count - 1).findViewById(R.id.pub_hy_host_del).performClick();
        assertEquals(count - 1, rows.getChildCount());
        check.findViewById(R.id.pub_hy_save).performClick();

        String hostText = read(new File(app.getFilesDir(), "hy_host.txt"));
        assertTrue(hostText, hostText.contains("dup.debug.test 10.0.0.2"));
        assertFalse(hostText, hostText.contains("10.0.0.1") || hostText.contains("spaced") || hostText.contains("del.debug.test"));
        // The helper in this process must hold the saved hosts without a reload.
        assertEquals("10.0.0.2", DebugSettingHelper.getHostIP("dup.debug.test"));
        assertNull(DebugSettingHelper.getHostIP("del.debug.test"));
    }

    @Test
    public void startReadsSettingsAndHostsSkippingBrokenEntries() throws Exception {
        // key=value lines: "no pair here" has no "=" and is skipped, and "https=" keeps an empty
        // value, which reads as false.
        write(new File(app.getFilesDir(), "hy_settings.txt"), "cache=false\nprint_log=false\nprint_msg=true\nno pair here\nhttps=\n");
        // Whitespace-separated name and IP pairs; the trailing name with no IP must not become a
        // host.
        write(new File(app.getFilesDir(), "hy_host.txt"), "a.debug.test 10.0.1.1 b.debug.test 10.0.1.2 lone.debug.test");
        // This file holding "true" plus a newline must turn debug mode on.
        write(new File(app.getFilesDir(), "hy_debug_open"), "true\n");

        Class<?> next = loadAnew(DebugSettingHelper.class);
        assertEquals(true, next.getMethod("isDebugOpen").invoke(null));
        assertEquals(false, next.getMethod("isCacheZip").invoke(null));
        assertEquals(false, next.getMethod("isPrintLog").invoke(null));
        assertEquals(true, next.getMethod("isPrintMsg").invoke(null));
        assertEquals(false, next.getMethod("isHttpsOpen").invoke(null));
        // The host flag must read true although the settings file has no host key.
        assertEquals(true, next.getMethod("isHostOpen").invoke(null));
        // settings is a public static map; the empty https value must stay stored as "".
        assertEquals("", ((Map<?, ?>) next.getField("settings").get(null)).get("https"));
        assertEquals("10.0.1.1", next.getMethod("getHostIP", String.class).invoke(null, "a.debug.test"));
        assertEquals("10.0.1.2", next.getMethod("getHostIP", String.class).invoke(null, "b.debug.test"));
        assertEquals(false, next.getMethod("containsHost", String.class).invoke(null, "lone.debug.test"));
    }

    @Test
    public void infoScreenKeepsTheNewest200EntriesAndShowsNoneForAMissingType() {
        // 205 entries under one type: the screen must show the newest 200, oldest first, so
        // entries 5 to 204.
        for (int i = 0; i < 205; i++) {
            DeInfoFragment.addString(7, "entry " + i);
        }
        Bundle extras = new Bundle();
        extras.putInt(DeInfoFragment.TYPE, 7);
        List<String> shown = texts((ListView) open(DeInfoFragment.class, extras).findViewById(R.id.pub_hy_lv_fra_debug_info),
                R.id.pub_hy_tv_name_lvitem_plugin);
        assertEquals(200, shown.size());
        assertEquals("entry 5", shown.get(0));
        assertEquals("entry 204", shown.get(199));

        // With no TYPE extra the list must be empty rather than fail.
        Activity none = open(DeInfoFragment.class, new Bundle());
        assertEquals(0, ((ListView) none.findViewById(R.id.pub_hy_lv_fra_debug_info)).getAdapter().getCount());
    }

    // ---- helpers ----

    private Activity openCheck(String hybrid) {
        Bundle extras = new Bundle();
        extras.putString("hybrid", hybrid);
        return open(CheckFragment.class, extras);
    }

    /** Opens the fragment the way the app does: startFragment from a QFragmentActivity. */
    private Activity open(Class<? extends Fragment> fragment, Bundle extras) {
        // setup() runs create through resume; startFragment only records an intent, which follow()
        // then builds.
        QFragmentActivity from = Robolectric.buildActivity(QFragmentActivity.class).setup().get();
        from.startFragment(fragment, extras);
        return follow(from);
    }

    private Activity follow(Activity from) {
        // Robolectric removes the intent it returns, so each follow() must pair with exactly one
        // start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity next = Robolectric.buildActivity(QFragmentActivity.class, intent).setup().get();
        idle();
        return next;
    }

    /** Presses the tab of the page and returns the list on it. */
    private ListView pageList(Activity check, int page) {
        LinearLayout tabs = (LinearLayout) check.findViewById(R.id.pub_hy_ln_top_navigation_content);
        tabs.getChildAt(page).performClick();
        idle();
        ViewPager pager = (ViewPager) check.findViewById(R.id.pub_hy_vp_fragment_check);
        assertEquals(page, pager.getCurrentItem());
        // Picks the pager child whose left edge is at page times the pager width, for example 3 ×
        // 1080 = 3240 for tab 3 on a pager 1080 pixels wide.
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The pager lays page i out at i page widths.
            if (child.getLeft() == page * pager.getWidth()) {
                shown = child;
            }
        }
        // The page is either the ListView itself or a group holding it as a direct child; anything
        // else gives null.
        if (shown instanceof ListView) {
            return (ListView) shown;
        }
        ViewGroup group = (ViewGroup) shown;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ListView) {
                return (ListView) group.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> texts(ListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            out.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertSelected(LinearLayout tabs, int index) {
        // Exactly the tab at index must have the main green colour, and every other tab must not.
        int green = app.getResources().getColor(R.color.pub_hy_main_green);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            assertEquals("tab " + i, i == index, ((TextView) tabs.getChildAt(i)).getCurrentTextColor() == green);
        }
    }

    private static void addHostRow(Activity check, ViewGroup rows, String name, String ip) {
        check.findViewById(R.id.pub_hy_add_host).performClick();
        // The add button appends the new row last, so the last child is the row to fill.
        View row = rows.getChildAt(rows.getChildCount() - 1);
        ((EditText) row.findViewById(R.id.pub_hy_host_name)).setText(name);
        ((EditText) row.findViewById(R.id.pub_hy_host_value)).setText(ip);
    }

    private static void swipeLeft(ViewPager pager) {
        // Down at 90% of the width, ten moves of 8% each and up at 10%, over 110 ms in all; on a
        // pager 1000 pixels wide, x goes from 900 to 100.
        int y = pager.getHeight() / 2;
        float x = pager.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= pager.getWidth() * 0.08f;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void idle() {
        // Long enough for the pager's smooth scroll to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Loads the class again in a loader of its own, as a new process would, running its static block. */
    private static Class<?> loadAnew(final Class<?> type) throws Exception {
        final String name = type.getName();
        // Reads the class file's bytes through the same loader that loaded the class.
        InputStream in = type.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class");
        final byte[] bytes = in.readAllBytes();
        in.close();
        // The child loader defines only this one class from the bytes and hands every other name
        // to the parent, so the copy shares all other classes but gets fresh static fields;
        // findLoadedClass stops it from defining the class twice.
        ClassLoader loader = new ClassLoader(type.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (n.equals(name)) {
                    Class<?> c = findLoadedClass(n);
                    return c != null ? c : defineClass(n, bytes, 0, bytes.length);
                }
                return super.loadClass(n, resolve);
            }
        };
        // Passing true initializes the class, which runs the static block that reads the settings
        // and host files.
        return Class.forName(name, true, loader);
    }

    private static String read(File file) {
        return FileTool.getInstance().readFile(file);
    }

    private static void write(File file, String text) throws Exception {
        // FileWriter replaces any existing content, so each write sets the file's whole text.
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }
}
