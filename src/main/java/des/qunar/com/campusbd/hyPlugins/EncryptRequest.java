/*
 * Hybrid plugin bound to the JS command encrypt.post. When a call arrives with non-null context
 * data, it stores that JSResponse in a field. Its lifecycle hooks have empty bodies.
 */
package des.qunar.com.campusbd.hyPlugins;

import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

public class EncryptRequest implements HyPlugin {

    private JSResponse jsResponse = null;

    @Override
    @PluginAnnotation(name = "encrypt.post")
    public void receiveJsMsg(final JSResponse jsResponse, String command) {
        ContextParam contextParam = jsResponse.getContextParam();
        if(contextParam != null && contextParam.data != null) {
            this.jsResponse = jsResponse;
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }
}
