/*
 * Moves WebView cookies between the Android CookieManager and a private SharedPreferences file
 * named by PREFS_NAME. saveCookies copies the cookies the WebView holds for one URL into that
 * file. restoreCookies reads the file back and hands the entries to
 * HyWebSynCookieUtil.setCookieList, which writes them into the WebView. getCookieValue looks up
 * one cookie by name without touching the file. Save and restore both drop the keys version,
 * platform, latitude, longitude and accuracy, so those names never round-trip.
 */
package com.lantalio.hy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lantalio.hy.ProjectManager;

import java.util.ArrayList;
import java.util.Map;

public class CookieUtils {
    public final static String PREFS_NAME = "COOKIES";

    /**
     * Creates the legacy CookieSyncManager with the application-wide context from ProjectManager;
     * each public method calls this before it touches cookies.
     */
    private static void initSyncManager() {
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
    }

    // 保存web cookies到本地
    public static void saveCookies(String url) {
        initSyncManager();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String cookies = cookieManager.getCookie(url);
        // 首先判断，cookie信息并不为空
        if (!TextUtils.isEmpty(cookies)) {
            // cookie字符串的格式为 key1=value1; key2=value2
            String[] cookieNameValues = cookies.split(";");
            SharedPreferences preferences = ProjectManager.getInstance().getContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Editor editor = preferences.edit();
            // The file is wiped first, so after a save it holds only this URL's cookies, with
            // nothing merged from earlier saves.
            editor.clear();
            for (String cookie : cookieNameValues) {
                // Pieces that do not split into exactly two parts are skipped: "a=1; b; c=x=y"
                // stores only a=1, because b gives one part and c=x=y gives three.
                String keyValue[] = cookie.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0].trim();
                    String value = keyValue[1].trim();
                    if (key.equalsIgnoreCase("version") || key.equalsIgnoreCase("platform")
                            || key.equalsIgnoreCase("latitude") || key.equalsIgnoreCase("longitude")
                            || key.equalsIgnoreCase("accuracy")) {
                        continue;
                    }

                    editor.putString(key, value);
                    LogTool.d("save cookie", key+"="+value);
                }
            }
            // commit writes synchronously, so the file is up to date when saveCookies returns.
            editor.commit();
        }
    }

    /**
     * 获取存储在本地的Cookies，并设置到Android浏览器中
     *
     * @param url 设置cookie时使用的url
     */
    public static void restoreCookies(String url) {
        initSyncManager();
        SharedPreferences preferences = ProjectManager.getInstance().getContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // Every stored entry is visited, but only String values become cookies, and the five
        // excluded keys are skipped here as well.
        Map<String, ?> map = preferences.getAll();
        ArrayList<HyWebSynCookieUtil.QCookie> cookies = new ArrayList<HyWebSynCookieUtil.QCookie>();
        for (Map.Entry<String, ?> cookie : map.entrySet()) {
            Object value = cookie.getValue();
            if (value instanceof String) {
                String key = cookie.getKey();
                if (key.equalsIgnoreCase("version") || key.equalsIgnoreCase("platform")
                        || key.equalsIgnoreCase("latitude") || key.equalsIgnoreCase("longitude")
                        || key.equalsIgnoreCase("accuracy")) {
                    continue;
                }
                HyWebSynCookieUtil.QCookie qCookie = new HyWebSynCookieUtil.QCookie();

                // Every restored cookie gets the same fixed domain and the url argument, whatever
                // URL it was saved from.
                qCookie.domain = ".travel.example";
                qCookie.key = cookie.getKey();
                qCookie.value = (String) cookie.getValue();
                qCookie.url = url;
                cookies.add(qCookie);
                LogTool.d("restore cookie", qCookie.key+"="+qCookie.value);
            }

        }
        // An empty file still reaches setCookieList, which then writes nothing but still syncs.
        HyWebSynCookieUtil.setCookieList(cookies);
    }

    /**
     * 获取cookies某个字段的值，例如获取ubt的值
     */
    public static String getCookieValue(String url,String cookieName) {
        initSyncManager();
        String cookieValue = null;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String cookies = cookieManager.getCookie(url);
        // 首先判断，cookie信息并不为空
        if (!TextUtils.isEmpty(cookies)) {
            // cookie字符串的格式为 key1=value1; key2=value2
            String[] cookieNameValues = cookies.split(";");
            for (String cookie : cookieNameValues) {
                // Parsed as in saveCookies. The first piece whose trimmed name equals cookieName,
                // ignoring case, wins, and a value containing '=' is never returned. The result is
                // null when the URL has no cookies or none match.
                String keyValue[] = cookie.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0].trim();
                    String value = keyValue[1].trim();
                    if (key.equalsIgnoreCase(cookieName)) {
                        cookieValue = value;
                        break;
                    }
                }
            }

        }
        return cookieValue;
    }

}
