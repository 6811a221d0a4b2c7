/*
 * Serves as the base application. It stores the application context in a static field in onCreate,
 * so later code can reach a context without one of its own. It also builds a short JSON report of
 * the app's package name and version. Both static methods depend on onCreate having run first.
 */
package com.lantalio.core.basectx.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Base application of the framework. It keeps the application context for code that has no
 * context of its own, and reports the app's package and version.
 */
public class QApplication extends Application {

    /**
     * Stays null until onCreate runs, and so does getContext.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so keeping it in a static field
        // does not tie it to any activity.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * JSON array text with one {"packageName","version"} entry for the app's own package.
     */
    public static String getVersionInfo() {
        JSONArray array = new JSONArray();
        JSONObject info = new JSONObject();
        // Throws NullPointerException if called before onCreate has set the context.
        info.put("packageName", context.getPackageName());
        try {
            // The app always finds its own package, so the catch below should not run. If it did,
            // the entry would keep its packageName but have no "version" key.
            info.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        array.add(info);
        return array.toJSONString();
    }
}
