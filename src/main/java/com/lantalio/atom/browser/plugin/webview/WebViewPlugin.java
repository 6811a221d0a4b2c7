/*
 * Dispatches five script handlers registered under one annotation and chosen by handlerName.
 * Opening, closing and refreshing are forwarded to the view's base context, while init data and
 * the view list are answered directly. Branches check their input first and report problems
 * through jsResponse.error, and an unmatched handlerName returns without responding.
 */
package com.lantalio.atom.browser.plugin.webview;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.HyActivityManager;
import com.lantalio.atom.browser.model.PageInfo;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.LogTool;

import java.util.List;

public class WebViewPlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    /**
     * The pipe-separated name lists every handler this single method serves, and each one must
     * match a string branch below.
     */
    @PluginAnnotation(name = "webview.open|webview.back|navigation.refresh|webview.getInitData|view.list")
    @Override
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        ContextParam param = jsResponse.getContextParam();
        if ("webview.open".equals(handlerName)) {//打开新的webview
            // A missing data object gets code -1, while data without a url gets code 60.
            if (param.data != null) {
                String url = param.data.getString("url");
                if (!TextUtils.isEmpty(url)) {
                    param.hyView.getIBaseContext().receive("webview.open", param.data);
                    jsResponse.success(null);
                } else {
                    jsResponse.error(60, "URL is empty", null);
                }
            } else {
                jsResponse.error(-1, "参数为空！", null);
            }
        } else if ("webview.back".equals(handlerName)) {//关闭当前WebView
            if (param.data == null) {
                jsResponse.error(-1, "参数为空！", null);
                return;
            } else {
                String name = param.data.getString("name");
                // An empty name passes this check and the request goes ahead; only a non-empty
                // name that the activity manager cannot find is rejected.
                if (!TextUtils.isEmpty(name) && HyActivityManager.getInstance().hasWebView(name) == null) {
                    jsResponse.error(-1, "指定名称的webview不存在！", null);
                    return;
                }
            }
            LogTool.i("TEST", "webview.back");
            // Here the script is answered before the request is forwarded, whereas webview.open
            // forwards first.
            jsResponse.success(null);
            param.hyView.getIBaseContext().receive("webview.back", param.data);
        } else if ("navigation.refresh".equals(handlerName)) {//把参数包装成 data 转交给页面处理
            // The incoming data is wrapped under a "data" key, and no response is sent to the
            // script on either path.
            JSONObject json=new JSONObject();
            try {
                json.put("data",param.data);
                param.hyView.getIBaseContext().receive("navigation.refresh", json);
            }catch (Exception e){
                e.printStackTrace();
            }
            LogTool.i("TEST", "navigation.refresh");
        } else if ("webview.getInitData".equals(handlerName)) {//获取当前webview的初始化数据
            JSONObject jo = null;
            try {
                // Any exception from parsing or from the cast leaves jo null, which leads to the
                // "数据不存在" error.
                jo = (JSONObject) com.alibaba.fastjson.JSONObject.parse(param.hyView.getInitData());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jo != null) {
                jsResponse.success(jo);
            } else {
                jsResponse.error(-1, "数据不存在", null);
            }
        } else if ("view.list".equals(handlerName)) {//获取WebView的列表
            List<HyActivityManager.ActivityItem> activityItems = HyActivityManager.getInstance().getActivityItems();
            JSONArray viewInfoList = new JSONArray();
            // Each activity adds a marker entry with hybridid "native", followed by one entry per
            // page. For two activities with one and two pages, the list holds five entries in
            // activity order.
            for (int i = 0; i < activityItems.size(); i++) {
                JSONObject viewInfo = new JSONObject();
                viewInfo.put("hybridid", "native");
                viewInfoList.add(viewInfo);
                HyActivityManager.ActivityItem info = activityItems.get(i);
                // A null activity or page ends its loop, so the items after it are left out of the
                // list.
                if (info == null) {
                    break;
                }
                for(int j=0;j<info.getPageInfos().size();j++){
                    PageInfo pageInfo=info.getPageInfos().get(j);
                    if (pageInfo == null) {
                        break;
                    }
                    JSONObject item = new JSONObject();
                    // Empty fields are omitted rather than written as empty strings, so a page may
                    // appear as an empty object.
                    if (!TextUtils.isEmpty(pageInfo.hybridId)) {
                        item.put("hybridid", pageInfo.hybridId);
                    }
                    if (!TextUtils.isEmpty(pageInfo.name)) {
                        item.put("name", pageInfo.name);
                    }
                    if (!TextUtils.isEmpty(pageInfo.url)) {
                        item.put("url", pageInfo.url);
                    }
                    viewInfoList.add(item);
                }
            }
            JSONObject data = new JSONObject();
            data.put("list", viewInfoList);
            jsResponse.success(data);
        }
    }
}
