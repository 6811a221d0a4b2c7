/*
 * The callback a request from native to a page carries. receive gets only the responseData part of
 * the reply.
 */
package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;

/**
 * Waits for the page's reply to a native request. Bridge.requestTo calls start once the request
 * is sent, and receive with the reply's responseData when it arrives.
 */
public interface INativeResponse {
    void start();

    void receive(JSONObject responseData);
}
