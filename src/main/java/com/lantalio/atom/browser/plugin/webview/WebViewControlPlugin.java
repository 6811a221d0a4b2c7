/*
 * Forwards a script's webview.attribute request to the view's base context and acknowledges it,
 * rejecting calls that arrive without a data object.
 */
package com.lantalio.atom.browser.plugin.webview;

import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

public class WebViewControlPlugin implements HyPlugin {
    @Override
    public void onCreate() {
    }

    @Override
    public void onDestory() {

    }

    @PluginAnnotation(name = "webview.attribute")
    @Override
    public void receiveJsMsg(JSResponse jsResponse,String handlerName) {
        ContextParam param = jsResponse.getContextParam();
        if (param.data != null) {
            param.hyView.getIBaseContext().receive("webview.attribute",param.data);
            // Success is reported right after the hand-off, without checking how the context
            // applies the attributes.
            jsResponse.success(null);
        } else {
            jsResponse.error(-1, "参数为空！", null);
        }
    }

}
