/*
 * Writes cookies into the WebView's CookieManager and flushes them with CookieSyncManager.sync. It
 * also holds one optional ISyncCookie callback, which synCookie fires on request. Every writer
 * first calls createInstance, which CookieSyncManager.getInstance needs before it can return the
 * manager.
 */
package com.lantalio.hy.util;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lantalio.hy.ProjectManager;

import java.util.ArrayList;

public class HyWebSynCookieUtil {
    /**
     * One cookie to write: url chooses where CookieManager stores it, and domain goes into the
     * cookie's domain attribute.
     */
    public static class QCookie {
        public String url;
        public String domain;
        public String key;
        public String value;
    }

    /**
     * One slot for the whole process: setSyncCookieCallback replaces it, and passing null turns
     * synCookie into a no-op.
     */
    static ISyncCookie callback = null;

    public static void synCookie() {
        if (callback != null) {
            callback.onSync();
        }
    }

    public static void setSyncCookieCallback(ISyncCookie cb) {
        callback = cb;
    }

    public static void addCookie(String url, String key, String value) {
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        // The url argument doubles as the domain attribute, so ("host", "k", "v") yields "k=v;
        // domain=host".
        String cookieString = key + "=" + value + "; domain=" + url;
        cm.setCookie(url, cookieString);
        CookieSyncManager.getInstance().sync();
    }

    public static void removeCookie(String url, String key) {
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        // Removal writes the key with an empty value, in the same domain form that addCookie uses.
        String cookieString = key + "=; domain=" + url;
        cm.setCookie(url, cookieString);
        CookieSyncManager.getInstance().sync();
    }

    public static void clearCookie() {
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        cm.removeAllCookie();
        CookieSyncManager.getInstance().sync();

    }

    public static void setCookie(String url, String key, String value) {
        addCookie(url, key, value);
    }

    public static void setCookieList(ArrayList<QCookie> cookies) {
        if (cookies != null) {
                CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
                CookieManager cm = CookieManager.getInstance();
                cm.setAcceptCookie(true);
                for (QCookie reqCookie : cookies) {
                    // All cookies are set first and synced once after the loop; a null list does
                    // nothing at all.
                    cm.setCookie(reqCookie.url, reqCookie.key + "=" + reqCookie.value + "; domain=" + reqCookie.domain);
                }
                CookieSyncManager.getInstance().sync();
        }
    }

    public static interface ISyncCookie {
        public void onSync();
    }

}
