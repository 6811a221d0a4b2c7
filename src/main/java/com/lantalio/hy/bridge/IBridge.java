/*
 * Declares the calls between native code and the page: receive handles page messages, sendTo and
 * sendAll push to one or all views, response answers a page call, and requestTo expects a reply.
 */
package com.lantalio.hy.bridge;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.INativeResponse;

public interface IBridge {
    void receive(HyPRWebView hyPRWebView,String json);

    void sendTo(HyPRWebView hyPRWebView,String handlerName, JSONObject json);

    void sendAll(Project project,String handlerName, JSONObject json);

    void response(String id, boolean ret, int code, String msg, JSONObject data,HyPRWebView hyView);

    void requestTo(String handlerName, HyPRWebView hyPRWebView, INativeResponse response, JSONObject data);
}
