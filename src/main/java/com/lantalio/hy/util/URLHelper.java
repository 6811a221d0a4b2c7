/*
 * Parses with android.net.Uri.
 */
package com.lantalio.hy.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Reads hybrid information from page urls.
 */
public class URLHelper {
    /**
     * The url's "hybridid" query parameter, or null when the url is empty or has none.
     */
    public static String getHybridId(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // For "page?hybridid=start" this gives "start". getQueryParameter decodes the value and
        // throws on an opaque uri such as "mailto:x".
        return Uri.parse(url).getQueryParameter("hybridid");
    }
}
