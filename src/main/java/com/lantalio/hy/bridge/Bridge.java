/*
 * Moves JSON messages between a page's JavaScript and native plugins. receive parses a message
 * from the page and either hands a reply to the INativeResponse waiting for it in notifys, or
 * wraps it in a ContextParam for PluginManager. sendTo, sendAll, response and requestTo build a
 * message through BridgeData, escape it into a javascript: URL that calls the bridge object's
 * _android2js, and post loadUrl to the Handler. requestTo stores its listener under the generated
 * callbackId, and receive removes it when a reply carries that id as responseId. Non-release
 * builds with debugging on also log the traffic to the debug message list and can show it as
 * toasts.
 */
package com.lantalio.hy.bridge;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.constants.HyConstants;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.debug.fragment.DeInfoFragment;
import com.lantalio.hy.debug.fragment.util.DateUtil;
import com.lantalio.hy.debug.fragment.util.ToastUtil;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.plugin.PluginManager;
import com.lantalio.hy.util.LogTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Bridge implements IBridge {
    private static final String ID_PREFIX = "native";

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs this
     * Bridge, and every loadUrl is posted through it, so WebView calls run on that thread.
     */
    private Handler handler = new Handler();
    private BridgeData bridgeData = BridgeData.getInstance();
    private PluginManager pluginManager = null;
    /**
     * Pending native-to-page requests, keyed by callbackId. requestTo adds an entry from its
     * posted runnable, and receive removes it when the matching responseId comes back, so each
     * listener gets at most one reply.
     */
    private Map<String, INativeResponse> notifys = new HashMap<>();

    public Bridge(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

	//debug模式接收到的信息添加到debug日志
    @Override
    public void receive(final HyPRWebView hyView, String json) {

            // Debug-only logging; parsing errors here are only printed and never stop the dispatch
            // below.
            if (!GlobalEnv.getInstance().isRelease() && DebugSettingHelper.isDebugOpen()) {
                boolean logFlag = true;
                String handlerName = "";
                try {
                    JSONObject jsonObject = (JSONObject) JSONObject.parse(json);
                    String responseId = jsonObject.getString("responseId");
                    handlerName = jsonObject.getString("handlerName");
                    jsonObject.getJSONObject("responseData");

                    // A message is left out of the log only when it carries a responseId that no
                    // pending request knows and has no handlerName.
                    if (!TextUtils.isEmpty(responseId)) {
                        if (!(notifys.containsKey(responseId))) {
                            if (TextUtils.isEmpty(handlerName)) {
                                logFlag = false;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (logFlag) {
                    try {
                        handlerName = ((JSONObject) JSONObject.parse(json)).getString("handlerName");
                    } catch (Throwable throwable) {

                    }
                    // Messages for the handler named debug.log are not added to the message log.
                    if (!"debug.log".equals(handlerName)) {
                        DeInfoFragment.addString(DeInfoFragment.DE_MESSAGE, DateUtil.HHmmssSSS(System.currentTimeMillis())
                                + "| javascript | json=" + json);
                        if (DebugSettingHelper.isPrintMsg()) {
                            ToastUtil.toastSth(hyView.getContext(), DateUtil.HHmmssSSS(System.currentTimeMillis())
                                    + "| javascript | json=" + json);
                        }
                    }

                }

            }

        LogTool.i("TEST", "receive json=" + json + "| thread = " + Thread.currentThread().getName());
        ContextParam param = new ContextParam();
        try {
            JSONObject jsonObject = (JSONObject) JSONObject.parse(json);

            String responseId = jsonObject.getString("responseId");
            String handlerName = jsonObject.getString("handlerName");
            JSONObject responseData = jsonObject.getJSONObject("responseData");

            // A responseId marks a reply to a message that native code sent earlier.
            if (!TextUtils.isEmpty(responseId)) {
                LogTool.i("TEST", "responseId:" + responseId);
                // Removing the entry, rather than reading it, ensures that a second reply with the
                // same id does not reach the listener again.
                INativeResponse pluginListener = notifys.remove(responseId);
                if (pluginListener != null) {
                    pluginListener.receive(responseData);
                } else {
                    // There is no waiting listener, for example for a reply to sendTo or sendAll,
                    // which never register one, so the reply goes to PluginManager with the
                    // responseId as its id.
                    param.id = responseId;
                    param.data = responseData;
                    param.handlerName = handlerName;
                    param.hyView = hyView;
                    param.bridge = this;
                    pluginManager.receiveMessge(param);
                }
            } else {
                // Without a responseId, the message is a call from the page, so its callbackId and
                // data fields fill the param instead.
                param.id = jsonObject.getString("callbackId");
                param.data = jsonObject.getJSONObject("data");
                param.hyView = hyView;
                param.handlerName = handlerName;
                param.bridge = this;
                pluginManager.receiveMessge(param);
                LogTool.i("TEST", "CALLBACK_ID");
                LogTool.i("TEST", "CALLBACK_ID data:" + param.data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void sendTo(final HyPRWebView hyView, final String handlerName, final JSONObject json) {

            if (!GlobalEnv.getInstance().isRelease() && DebugSettingHelper.isDebugOpen()) {
                DeInfoFragment.addString(DeInfoFragment.DE_MESSAGE, DateUtil.HHmmssSSS(System.currentTimeMillis()) + "| native | handleName=" + handlerName + "; json=" + json);
                if (DebugSettingHelper.isPrintMsg()) {
                    ToastUtil.toastSth(hyView.getContext(), DateUtil.HHmmssSSS(System.currentTimeMillis()) + "| native | handleName=" + handlerName + "; json=" + json);
                }
            }

        // The id is "native" followed by a random UUID. It is not stored in notifys, so a reply
        // carrying it is routed to PluginManager.
        final String callbackId = ID_PREFIX + UUID.randomUUID().toString();
        final JSONObject invokeJs = bridgeData.requestJson(handlerName, callbackId, json);

        // Serialising and escaping happen on the calling thread; only the loadUrl call is posted.
        final String result = json2String(invokeJs);
        final String url = getInvokeJsString(result);

        handler.post(new Runnable() {
            @Override
            public void run() {
                LogTool.i("TEST", " sendTo url  = " + url);
                // A null view drops the message silently, after it has been built.
                if (hyView != null) {
                    hyView.loadUrl(url
                    );
                }
            }
        });

    }

    @Override
    public void sendAll(final Project project, final String handlerName, final JSONObject json) {
        ProjectManager.getInstance();
        // A project whose hybrid id is exactly "HybridId" receives nothing, and no debug entry is
        // logged for it.
        if (!("HybridId").equals(project.getHybridId())) {

                if (!GlobalEnv.getInstance().isRelease() && DebugSettingHelper.isDebugOpen()) {
                    DeInfoFragment.addString(DeInfoFragment.DE_MESSAGE, DateUtil.HHmmssSSS(System.currentTimeMillis()) + "| native | handleName=" + handlerName + "; json=" + json);
                }

            final List<HyPRWebView> hyViews = project.getHyPRWebViewList();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The loop runs on the Handler's thread, and each non-null view gets its own
                    // callbackId and its own request JSON.
                    for (HyPRWebView hyView : hyViews) {

                        if (hyView != null) {
                            final String callbackId = ID_PREFIX + UUID.randomUUID().toString();
                            final JSONObject invokeJs = bridgeData.requestJson(handlerName, callbackId, json);

                            //javascript:WebViewJavascriptBridge._android2js('%s')
                            final String result = json2String(invokeJs);
                            final String url = getInvokeJsString(result);

                            LogTool.i("TEST", " sendTo url  = " + url);
                            hyView.loadUrl(url
                            );
                        }
                    }

                }
            });

        }
    }

    @Override
    public void response(String id, boolean ret, int code, String msg, JSONObject data, final HyPRWebView hyView) {
            if (!GlobalEnv.getInstance().isRelease() && DebugSettingHelper.isDebugOpen()) {
                DeInfoFragment.addString(DeInfoFragment.DE_MESSAGE, DateUtil.HHmmssSSS(System.currentTimeMillis()) + "| native | ret=" + ret + "; code=" + code + "; msg=" + msg + "; data=" + data);
                if (DebugSettingHelper.isPrintMsg()) {
                    ToastUtil.toastSth(hyView.getContext(), DateUtil.HHmmssSSS(System.currentTimeMillis()) + "| native | ret=" + ret + "; code=" + code + "; msg=" + msg + "; data=" + data);
                }
            }

        final JSONObject result;
        // ret picks the success form, which carries only id and data, or the failure form, which
        // also carries code and msg.
        if (ret) {
            result = bridgeData.responseSuccess(id, data);
        } else {
            result = bridgeData.responseFail(id, code, msg, data);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the other senders, this uses result.toString() directly, so a null result
                // from BridgeData would throw here rather than send an empty string.
                final String url = getInvokeJsString(result.toString());
                LogTool.i("TEST", " sendTo url  = " + url);

                if (hyView != null) {
                    hyView.loadUrl(url
                    );
                }
            }
        });
    }


    @Override
    public void requestTo(String handlerName, final HyPRWebView hyView, final INativeResponse response,
                          JSONObject data) {

            if (!GlobalEnv.getInstance().isRelease() && DebugSettingHelper.isDebugOpen()) {
                DeInfoFragment.addString(DeInfoFragment.DE_MESSAGE, DateUtil.HHmmssSSS(System.currentTimeMillis()) + "| native | handleName=" + handlerName + "; data=" + data);
                if (DebugSettingHelper.isPrintMsg()) {
                    ToastUtil.toastSth(hyView.getContext(), DateUtil.HHmmssSSS(System.currentTimeMillis()) + "| native | handleName=" + handlerName + "; data=" + data);
                }
            }

        final String callbackId = ID_PREFIX + UUID.randomUUID().toString();
        final JSONObject invokeJs = bridgeData.requestJson(handlerName, callbackId, data);

        //javascript:WebViewJavascriptBridge._android2js('%s')
        final String result = json2String(invokeJs);
        final String url = getInvokeJsString(result);

        handler.post(new Runnable() {
            @Override
            public void run() {
                LogTool.i("TEST", " sendTo url  = " + url);
                // There is no null check here, unlike in sendTo; hyView must be non-null, and the
                // debug toast above also dereferences it.
                hyView.loadUrl(url);
                // start() is called and the listener is registered only after loadUrl has been
                // issued on the Handler's thread; a null response means any reply goes to
                // PluginManager.
                if (response != null) {
                    response.start();
                    notifys.put(callbackId, response);
                }
            }
        });

    }

    /**
     * A null object becomes "", which reaches the page as _android2js('').
     */
    private String json2String(JSONObject json) {
        String result = "";
        if (json != null) {
            result = json.toString();
        }
        return result;
    }

    /**
     * For example, {"a":"it's"} becomes
     * javascript:WebViewJavascriptBridge._android2js('{"a":"it\'s"}'), a single-quoted JavaScript
     * string literal holding the JSON text.
     */
    private String getInvokeJsString(String json) {
        return "javascript:" + HyConstants.WEBVIEW_JS_BRIDGE + "._android2js"
                + String.format("('%s')", doubleEscapeString(json));
    }

    /**
     * Backslashes are doubled so that JSON's own escapes survive the JavaScript literal:
     * {"k":"a\"b"} becomes {"k":"a\\"b"}, which the page reads back as {"k":"a\"b"}. Quotes and
     * line breaks are escaped so the literal neither ends early nor spans lines. Null or empty
     * input is returned unchanged.
     */
    private String doubleEscapeString(String javascript) {
        if (!TextUtils.isEmpty(javascript)) {
            int length = javascript.length();
            // Twice the length is the worst case, when every character is escaped.
            StringBuilder filtered = new StringBuilder(length * 2);
            for (int i = 0; i < length; i++) {
                char c = javascript.charAt(i);
                switch (c) {
                    case '\'':
                        filtered.append("\\\'");
                        break;
                    case '\\':
                        filtered.append("\\\\");
                        break;
                    case '\n':
                        filtered.append("\\n");
                        break;
                    case '\r':
                        filtered.append("\\r");
                        break;
                    case '\f':
                        filtered.append("\\f");
                        break;

                    default:
                        filtered.append(c);
                }

            }
            javascript = filtered.toString();
        }

        return javascript;
    }
}
