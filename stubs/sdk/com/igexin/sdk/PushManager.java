/*
 * Stand-in for com.igexin.sdk.PushManager of the Getui push SDK, which no registry here serves.
 * Its push server is not rebuilt: a pushed message is a broadcast to the app's PushReceiver with
 * action=10001 and payload bytes, which a run sends itself.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Registers the app for push. initialize registers on the main looper: the first registration
 * makes a random client id and keeps it in the app's preferences; every registration then
 * broadcasts it to the app's receiver ("com.igexin.sdk.action." + package name) with extras
 * action=10002 and clientid.
 */
public class PushManager {

    private static final String PREFERENCES = "igexin_push";
    private static final String KEY_CLIENT_ID = "clientid";
    private static final int ACTION_GET_CLIENTID = 10002;

    private static PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                register(context);
            }
        });
    }

    /**
     * The client id of the first registration, null before it.
     */
    public String getClientid(Context context) {
        return preferences(context).getString(KEY_CLIENT_ID, null);
    }

    private void register(Context context) {
        String clientId = getClientid(context);
        if (clientId == null) {
            // The id is made locally as 32 hex digits, not issued by the Getui server as in the
            // SDK.
            clientId = UUID.randomUUID().toString().replace("-", "");
            preferences(context).edit().putString(KEY_CLIENT_ID, clientId).apply();
        }
        String packageName = context.getPackageName();
        Intent intent = new Intent("com.igexin.sdk.action." + packageName);
        intent.setPackage(packageName);
        intent.putExtra("action", ACTION_GET_CLIENTID);
        intent.putExtra("clientid", clientId);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
