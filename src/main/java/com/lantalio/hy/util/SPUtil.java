/*
 * Opens one SharedPreferences file in private mode when it is built. Each write is its own edit.
 */
package com.lantalio.hy.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one private preferences file.
 */
public class SPUtil {
    private SharedPreferences sp;

    public SPUtil(Context context, String fileName) {
        sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background. A read that follows
        // in the same process sees the value, but a failed disk write is not reported.
        sp.edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    /**
     * Returns 0 when the key is absent.
     */
    public long getLong(String key) {
        return sp.getLong(key, 0);
    }
}
