/*
 * Builds form-encoded POST bodies and sends them through one shared OkHttpClient, so both calls
 * share its connection pool and threads. post tags each request with its URL as named here, and
 * serverUrl may point the request at another server set by a system property. enqueue returns at
 * once. RequestHandler later gets the outcome off the main thread and moves it there.
 */
package des.qunar.com.campusbd.utils;

import android.content.Context;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import des.qunar.com.campusbd.App;

/**
 * The app's two backend calls, posted asynchronously with OkHttp. The answer goes to the given
 * RequestHandler.
 */
public class ServerApi {
    public static final String ACTIVE_URL = App.HOST + "/h5/group/pullnew/app/active";
    public static final String UPDATE_URL = "http://desapp.vallalia.com/gp_cutOrderUpdate";

    /**
     * When this system property is set, such as to http://127.0.0.1:8099, its scheme, host and port
     * replace those of every URL here.
     */
    public static final String SERVER_PROPERTY = "campusbd.server";

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Posts the device's ids, app version, system version and push client id. A missing uuid or
     * client id is sent as "".
     */
    public static void postActiviteInfo(RequestHandler handler) {
        Context ctx = handler.getContext();
        DeviceUtils deviceUtils = new DeviceUtils(ctx);
        // getUniqueID can return null when it falls back to ANDROID_ID, hence the guard below.
        // getIMEI already gives "" when there is no IMEI.
        String uuid = deviceUtils.getUniqueID();
        String deviceToken = PushManager.getInstance().getClientid(ctx);
        RequestBody body = new FormEncodingBuilder()
                .add("imei", deviceUtils.getIMEI())
                .add("uuid", uuid == null ? "" : uuid)
                .add("version", UpdateUtils.getVersion(ctx))
                .add("system", UpdateUtils.getSystemVersion(ctx))
                .add("deviceToken", deviceToken == null ? "" : deviceToken)
                .build();
        // The handler's @RequestHandleMethod value must be ACTIVE_URL or its path.
        post(ACTIVE_URL, body, handler);
    }

    /**
     * Posts the app version; the answer's data holds desc and url of a newer version, both empty
     * when the app is current.
     */
    public static void requestUpdate(RequestHandler handler) {
        RequestBody body = new FormEncodingBuilder()
                .add("version", UpdateUtils.getVersion(handler.getContext()))
                .build();
        // The same routing applies: the handler matches UPDATE_URL or its path.
        post(UPDATE_URL, body, handler);
    }

    /**
     * The request is tagged with url as named here, so the handler matches its methods against
     * that name whatever server the request went to.
     */
    private static void post(String url, RequestBody body, RequestHandler handler) {
        Request request = new Request.Builder()
                .url(serverUrl(url))
                .tag(url)
                .post(body)
                .build();
        // enqueue runs the call on OkHttp's threads, and the handler's onFailure or onResponse is
        // called there.
        client.newCall(request).enqueue(handler);
    }

    private static HttpUrl serverUrl(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // Read again on every request, so a change to the property affects the next request
        // without a restart.
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return httpUrl;
        }
        HttpUrl serverUrl = HttpUrl.parse(server);
        // Only scheme, host and port change; the path and query stay, so UPDATE_URL keeps
        // "/gp_cutOrderUpdate". A property without a port takes its scheme's default port, not the
        // original URL's port.
        return httpUrl.newBuilder()
                .scheme(serverUrl.scheme())
                .host(serverUrl.host())
                .port(serverUrl.port())
                .build();
    }
}
