/*
 * Builds the JSON frames of the native–web bridge from one shared instance. A request carries a
 * handler name, a callback id and data. A response wraps ret, errcode, errmsg and data under
 * responseData, keyed by the request's id. The success and fail methods differ only in the values
 * they pass to the one private builder.
 */
package com.lantalio.hy.bridge;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the frames the bridge sends to the page: a request {"handlerName", "callbackId", "data"}
 * and a response {"responseId", "responseData": {"ret", "errcode", "errmsg", "data"}}. The page
 * answers with the same keys, which Bridge.receive reads back.
 */
public class BridgeData {
    private static final BridgeData bridgeData = new BridgeData();

    private BridgeData() {
    }

    public static BridgeData getInstance() {
        return bridgeData;
    }

    /**
     * The page answers under responseId with the same callbackId, which is how a reply finds its
     * request.
     */
    public JSONObject requestJson(String handlerName, String callbackId, JSONObject data) {
        JSONObject json = new JSONObject();
        json.put("handlerName", handlerName);
        json.put("callbackId", callbackId);
        json.put("data", data);
        return json;
    }

    public JSONObject responseSuccess(String id, JSONObject data) {
        // A success is always ret true, errcode 0 and an empty errmsg.
        return response(id, true, 0, "", data);
    }

    public JSONObject responseFail(String id, int code, String msg, JSONObject data) {
        return response(id, false, code, msg, data);
    }

    /**
     * For example, response("7", false, 1, "no handler", null) gives
     * {"responseId":"7","responseData":{"ret":false,"errcode":1,"errmsg":"no
     * handler","data":null}}. A null data is stored under its key, but fastjson's default
     * serialization leaves null values out of the text.
     */
    private JSONObject response(String id, boolean ret, int code, String msg, JSONObject data) {
        JSONObject responseData = new JSONObject();
        responseData.put("ret", ret);
        responseData.put("errcode", code);
        responseData.put("errmsg", msg);
        responseData.put("data", data);
        JSONObject json = new JSONObject();
        json.put("responseId", id);
        json.put("responseData", responseData);
        return json;
    }
}
