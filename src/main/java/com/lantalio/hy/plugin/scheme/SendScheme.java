/*
 * Plugin that forwards the message's scheme string to SchemeDispatcher only when the URI's scheme
 * ends with the project scheme. Under sendScheme it simply dispatches. Under sendSchemeForResult
 * it stores the JSResponse in ProjectManager under a random id and appends that id as the
 * HyCallbackId query parameter, so a later result can be matched to the waiting JS call.
 */
package com.lantalio.hy.plugin.scheme;

import android.net.Uri;

import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

import java.util.UUID;

public class SendScheme implements HyPlugin {
    @Override public void onCreate() {
    }

    @Override public void onDestory() {

    }

    @PluginAnnotation(name = "sendScheme|sendSchemeForResult") @Override public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        String scheme = jsResponse.getContextParam().data.getString("scheme");
        Uri uri = Uri.parse(scheme);
        String uriScheme = uri.getScheme();
        if (uriScheme != null && uriScheme.endsWith(ProjectManager.getInstance().getScheme())) {
            ContextParam contextParam = jsResponse.getContextParam();
            HyPRWebView hyView = contextParam.hyView;
            if ("sendScheme".equals(handlerName)) {
                // Without a view nothing is dispatched and no response is sent.
                if (hyView != null) {
                    SchemeDispatcher.sendScheme(hyView.getContext(), scheme);
                }
            } else if ("sendSchemeForResult".equals(handlerName)) {
                // the response is kept under a callback id that travels with the scheme
                String id = UUID.randomUUID().toString();
                if (hyView != null) {
                    ProjectManager.getInstance().setJsResponse(id, jsResponse);
                    Uri.Builder builder = uri.buildUpon();
                    builder.appendQueryParameter("HyCallbackId", id);
                    SchemeDispatcher.sendScheme(hyView.getContext(), builder.toString());
                }
            }
        } else {
            jsResponse.error(-1, "scheme error!", null);
        }
    }
}
