/*
 * A plugin with no state: its lifecycle methods are empty. Each call reads the connectivity
 * service of the calling view's context and answers success at once; it never answers with an
 * error.
 */
package com.lantalio.hy.plugin.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.NetworkUtil;

/**
 * Plugin for "network.getType". It answers {"type": "wifi" | "mobile" | "none"} from the active
 * connection.
 */
public class NetworkType implements HyPlugin {
    @Override
    public void onCreate() {
    }

    @Override
    public void onDestory() {
    }

    @PluginAnnotation(name = "network.getType")
    @Override
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        // The context comes from the calling view on every call, so the plugin stores none.
        Context context = jsResponse.getContextParam().hyView.getContext();
        String type;
        // No active network, or one that is not yet connected, gives "none" before any type is
        // read.
        if (!NetworkUtil.isConnected(context)) {
            type = "none";
        } else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any connected type other than wifi, such as ethernet, is reported as "mobile".
            type = cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        }
        JSONObject data = new JSONObject();
        data.put("type", type);
        jsResponse.success(data);
    }
}
