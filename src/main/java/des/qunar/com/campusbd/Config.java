/*
 * Hybrid environment settings handed to GlobalEnv during App startup: a fixed release flag, scheme
 * and vid, an empty pid, and the resource-interception settings that App checks.
 */
package des.qunar.com.campusbd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.hy.res.model.CommonParam;

public class Config extends GlobalEnv.HyConfig {
        public boolean isRelease = true;
        public String scheme = "qunaraphone";
        public String vid = "60001100";
        public String pid = "";
        public boolean isNeedResourceIntercept;
        public String serverUrl;
        public CommonParam commonParam;

        /**
         * These fields hide same-named fields of HyConfig; field initializers run before this
         * body, so their values are copied into the inherited fields.
         */
        public Config(Context context) {
            super.isRelease = isRelease;
            super.scheme = scheme;
            super.vid = vid;
            super.pid = pid;
            isNeedResourceIntercept = false;
        }

        /**
         * Returns the installed package's versionCode as text, e.g. 42 becomes "42"; if the
         * package lookup fails it returns "0".
         */
        public String getVersionCode(Context context) {
            int versionCode = 0;
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = pi.versionCode;// 收集版本信息
                return versionCode + "";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return "0";
        }
}
