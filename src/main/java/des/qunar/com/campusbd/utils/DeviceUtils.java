/*
 * Keeps the context it is given and reads the identifiers from the telephony service and
 * Settings.Secure on each call. Nothing is cached.
 */
package des.qunar.com.campusbd.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Reads the device identifiers: the IMEI, the ANDROID_ID and the unique id made from them.
 */
public class DeviceUtils {
    private Context context;

    public DeviceUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns "" when the permission is denied or the device has no id.
     */
    public String getIMEI() {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw when the phone-state permission is missing. Catching Throwable
            // turns that into the empty result.
            imei = tm.getDeviceId();
        } catch (Throwable e) {
        }
        return imei == null ? "" : imei;
    }

    public String getADID() {
        // Settings.Secure.getString returns null when there is no value, and getUniqueID passes
        // that null on.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The IMEI, or the ANDROID_ID when the IMEI is empty.
     */
    public String getUniqueID() {
        String imei = getIMEI();
        // TextUtils.isEmpty treats the "" from getIMEI as missing, so a device without the
        // permission falls back to ANDROID_ID.
        if (TextUtils.isEmpty(imei)) {
            return getADID();
        }
        return imei;
    }
}
