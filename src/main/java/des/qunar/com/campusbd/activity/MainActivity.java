/*
 * Launches the hybrid web container on the home page and relays push payloads and server replies.
 * onCreate wraps App.HOME_URL into a scheme URI, lets ParseScheme read it, and passes the
 * resulting name, url and navigation as one JSON "params" string to HyActivityManager. It hands
 * any "paylord" extra from the launching intent, or from a later one via onNewIntent, to
 * MessageCenter, and it posts activation info to the server. Methods tagged with
 * RequestHandleMethod carry a request path or URL and take the server's JSON reply. The
 * container's result is passed back to this activity's caller.
 */
package des.qunar.com.campusbd.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.HyActivityManager;
import com.lantalio.atom.browser.project.ParseScheme;
import com.lantalio.hy.util.LogTool;
import com.lantalio.tools.log.QLog;

import des.qunar.com.campusbd.App;
import des.qunar.com.campusbd.annotition.RequestHandleMethod;
import des.qunar.com.campusbd.push.MessageCenter;
import des.qunar.com.campusbd.utils.RequestHandler;
import des.qunar.com.campusbd.utils.ServerApi;
import des.qunar.com.campusbd.utils.UpdateUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends Activity {
    /**
     * Start page for the container. It is read only once, in onCreate, to build the scheme URI.
     */
    private String url = App.HOME_URL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to run before any content is added to the window, otherwise the
        // window throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // From API 21, the translucent flag is cleared so that setStatusBarColor takes effect, and
        // the stable and fullscreen layout flags let content draw under the now transparent status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // A non-null saved state means the system recreated this activity, so it closes instead of
        // opening a second container.
        if (savedInstanceState != null) {
            LogTool.i("TEST", "MainActivity time=" + System.currentTimeMillis());

            finish();
        } else {
            Uri uri = null;
            // Encoding makes the whole home URL a single query value, so its own ? & / characters
            // don't split the outer URI. If encoding failed, uri would stay null and be passed to
            // the parser as is.
            try {
                uri = Uri.parse("qunartempate://hybrid/url?url=" + URLEncoder.encode(url, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            ParseScheme parseScheme = new ParseScheme(this);
            parseScheme.parser(uri);

            JSONObject obj = new JSONObject();
            try {
                obj.put("name", parseScheme.getWebViewName());
                obj.put("url", parseScheme.getUrl());
                obj.put("navigation", parseScheme.getNavigation());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The container takes all its settings as one JSON string under the key "params".
            Bundle bundle = new Bundle();
            bundle.putString("params", obj.toString());
            HyActivityManager.getInstance().startActivity(this, bundle);

            if (savedInstanceState == null) {
                // A notification tap carries the push JSON under "paylord", the key
                // PushReceiver.showNotification writes. A missing or empty value is ignored.
                Bundle extras = getIntent().getExtras();
                if (null != extras) {
                    String paylord = extras.getString("paylord");
                    if (!TextUtils.isEmpty(paylord)) {
                        MessageCenter.getInstance().receiveMessage(paylord);
                    }
                }
            }

            ServerApi.postActiviteInfo(new RequestHandler(getApplicationContext(), this));
        }

    }

    /**
     * Forwards the code and data the container returned to this activity's own caller, then closes
     * this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        QLog.d("Qweb", "onActivityResult " + requestCode + " : " + resultCode);
        setResult(resultCode, data);
        finish();
    }

    @RequestHandleMethod("/h5/group/pullnew/app/active")
    public void handleActivate(org.json.JSONObject obj) {

    }

    /**
     * Reached when a new intent is delivered to the existing instance. Its paylord extra goes to
     * MessageCenter exactly as in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (null != extras) {
            String paylord = extras.getString("paylord");
            if (!TextUtils.isEmpty(paylord)) {
                MessageCenter.getInstance().receiveMessage(paylord);
            }
        }
    }

    public void requestUpdate() {
        ServerApi.requestUpdate(new RequestHandler(this, this));
    }

    /**
     * Shows the dialog only when data.desc and data.url are non-empty and url is not the text
     * "null". For example, {"data":{"desc":"fix","url":"null"}} shows nothing. A missing data,
     * desc or url key throws, and the catch drops the reply silently.
     */
    @RequestHandleMethod("http://desapp.vallalia.com/gp_cutOrderUpdate")
    public void handleUpdate(org.json.JSONObject result) {
        try {
            org.json.JSONObject data = result.getJSONObject("data");
            String desc = data.getString("desc");
            String url = data.getString("url");
            if (TextUtils.isEmpty(desc) || TextUtils.isEmpty(url)
                    || url.equalsIgnoreCase("null")) {

            } else {
                UpdateUtils.showUpdateDialog(this, desc, url);
            }
        } catch (Throwable t) {
        }
    }
}
