/*
 * A plain holder with public, changeable fields and no checks. JSResponse reads id, bridge and
 * hyView from it to route its answer.
 */
package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.hywebview.HyPRWebView;

/**
 * One call from a page: its callback id, data and handler name, the view it came from and the
 * bridge that answers it.
 */
public class ContextParam {
    public String id;
    public JSONObject data;
    public String handlerName;
    public HyPRWebView hyView;
    public IBridge bridge;
}
