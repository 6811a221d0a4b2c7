/*
 * Holds one ContextParam and answers it through param.bridge.response, keyed by the call's id and
 * sent to the call's view.
 */
package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;

/**
 * A plugin's way to answer the page call described by its ContextParam, through that call's
 * bridge.
 */
public class JSResponse {
    private ContextParam param;

    public JSResponse(ContextParam param) {
        this.param = param;
    }

    public ContextParam getContextParam() {
        return param;
    }

    public void success(JSONObject data) {
        // A success always goes out with code 0 and an empty message.
        param.bridge.response(param.id, true, 0, "", data, param.hyView);
    }

    public void error(int code, String msg, JSONObject data) {
        // Makes the same call with the success flag false, passing on the plugin's own code and
        // message.
        param.bridge.response(param.id, false, code, msg, data, param.hyView);
    }
}
