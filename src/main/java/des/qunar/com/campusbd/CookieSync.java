/*
 * Callback that rebuilds the web container's cookies each time the hybrid framework asks for a
 * sync. onSync clears the current cookies and restores the saved ones. It then adds a URL-encoded
 * JSON of environment identifiers and the mock-location setting, along with platform, device id,
 * app version, push client id and a fresh random csrf token. All of these are set in a single
 * setCookieList call. App reuses DOMAIN for its location cookies.
 */
package des.qunar.com.campusbd;

import android.provider.Settings;

import com.igexin.sdk.PushManager;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.util.CookieUtils;
import com.lantalio.hy.util.HyWebSynCookieUtil;

import des.qunar.com.campusbd.utils.DeviceUtils;
import des.qunar.com.campusbd.utils.UpdateUtils;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONObject;

public class CookieSync implements HyWebSynCookieUtil.ISyncCookie {

    /**
     * The leading dot makes these cookies apply to the domain and its subdomains.
     */
    public static final String DOMAIN = ".vallalia.com";

    @Override
    public void onSync() {
        // Holds the mock-location setting: 0 when it is absent, -1 if reading it throws, otherwise
        // the stored value.
        int lt = -1;
        try {
            lt = Settings.Secure.getInt(ProjectManager.getInstance().getContext().getContentResolver(),
                    Settings.Secure.ALLOW_MOCK_LOCATION, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Clearing first and then restoring leaves only the persisted cookies, before the new
            // ones below are added.
            HyWebSynCookieUtil.clearCookie();
            CookieUtils.restoreCookies(DOMAIN);
            String vid = GlobalEnv.getInstance().getVid();
            String sid = GlobalEnv.getInstance().getSid();
            String mac = GlobalEnv.getInstance().getMac();
            String uid = GlobalEnv.getInstance().getUid();
            String gid = GlobalEnv.getInstance().getGid();
            String pid = GlobalEnv.getInstance().getPid();
            String cid = GlobalEnv.getInstance().getCid();
            String uuid = GlobalEnv.getInstance().getUUID();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("vid", vid);
            jsonObject.put("sid", sid);
            jsonObject.put("mac", mac);
            jsonObject.put("uid", uid);
            jsonObject.put("gid", gid);
            jsonObject.put("pid", pid);
            jsonObject.put("cid", cid);
            jsonObject.put("uuid", uuid);
            jsonObject.put("lt", lt);

            jsonObject.put("scheme", GlobalEnv.getInstance().getScheme());
            jsonObject.put("vid", GlobalEnv.getInstance().getVid());

            String versionCode = UpdateUtils.getVersion(App.getInstance());
            DeviceUtils deviceUtils = new DeviceUtils(App.getInstance().getApplicationContext());
            String deviceToken = PushManager.getInstance().getClientid(App.getInstance().getApplicationContext());
            ArrayList<HyWebSynCookieUtil.QCookie> cookieList = new ArrayList<>();

            HyWebSynCookieUtil.QCookie cookie0 = new HyWebSynCookieUtil.QCookie();
            cookie0.domain = CookieSync.DOMAIN;
            cookie0.key = "QN241";
            // The JSON is URL-encoded as UTF-8 so that quotes, commas and braces are valid inside
            // a cookie value.
            cookie0.value = URLEncoder.encode(jsonObject.toString(), "utf-8");
            cookie0.url = DOMAIN;
            cookieList.add(cookie0);

            HyWebSynCookieUtil.QCookie cookie1 = new HyWebSynCookieUtil.QCookie();
            cookie1.domain = CookieSync.DOMAIN;
            cookie1.key = "platform";
            cookie1.value = "Android";
            cookie1.url = DOMAIN;
            cookieList.add(cookie1);
            HyWebSynCookieUtil.QCookie cookie2 = new HyWebSynCookieUtil.QCookie();
            cookie2.domain = CookieSync.DOMAIN;
            cookie2.key = "uuid";
            cookie2.value = deviceUtils.getUniqueID();

            // Unlike the other cookies, this one is set through the host URL rather than the bare
            // domain.
            cookie2.url = App.COOKIE_DOMAIN;
            cookieList.add(cookie2);
            HyWebSynCookieUtil.QCookie cookie3 = new HyWebSynCookieUtil.QCookie();
            cookie3.domain = CookieSync.DOMAIN;
            cookie3.key = "version";
            cookie3.value = versionCode;
            cookie3.url = DOMAIN;
            cookieList.add(cookie3);
            HyWebSynCookieUtil.QCookie cookie4 = new HyWebSynCookieUtil.QCookie();
            cookie4.domain = CookieSync.DOMAIN;
            cookie4.key = "deviceToken";
            cookie4.value = deviceToken;
            cookie4.url = DOMAIN;
            cookieList.add(cookie4);

            //used to generate csrf_token
            HyWebSynCookieUtil.QCookie cookie5 = new HyWebSynCookieUtil.QCookie();
            cookie5.domain = CookieSync.DOMAIN;
            cookie5.key = "csrfToken";
            // A new 15-character token is made on every sync.
            cookie5.value = getRandomString(15);
            cookie5.url = DOMAIN;
            cookieList.add(cookie5);

            // All new cookies are applied only here; an exception anywhere above skips this call,
            // leaving just the restored cookies.
            HyWebSynCookieUtil.setCookieList(cookieList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of the length characters is picked uniformly from the 62 digits and letters through a
     * SecureRandom index from 0 to 61; e.g. length 3 might give "a7Q", and a zero or negative
     * length gives an empty string.
     */
    public static String getRandomString(int length) {
        String str = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        SecureRandom random = new SecureRandom();
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int num = random.nextInt(str.length());
            buf.append(str.charAt(num));
        }
        return buf.toString();
    }

}
