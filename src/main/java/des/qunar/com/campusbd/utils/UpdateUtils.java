/*
 * Static update helpers. The first is a confirm dialog that cannot be dismissed; on "OK" it passes
 * the download URI to whatever app handles ACTION_VIEW and then shows a "downloading" notice. The
 * others launch the package installer for an APK URI and read the app's version name and the OS
 * release and SDK level.
 */
package des.qunar.com.campusbd.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class UpdateUtils {
    private static final String apkName = "Qunar.apk";

    private static long downloadId = 0;

    /**
     * With cancelable off, back presses and outside touches do not close the dialog, so only the
     * positive button dismisses it.
     */
    public static void showUpdateDialog(final Context ctx, String desc, final String uri) {
        new AlertDialog.Builder(ctx)
                .setTitle("升级")
                .setMessage(desc)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        startDownloadAPK(ctx, uri);
                        // This notice has no buttons and cannot be cancelled, so the user cannot
                        // dismiss it.
                        new AlertDialog.Builder(ctx)
                                .setTitle("升级")
                                .setMessage("正在下载新的版本")
                                .setCancelable(false)
                                .show();
                    }
                })
                .show();
    }


    public static void startDownloadAPK(final Context ctx, final String uri){
        Uri dlUri = Uri.parse(uri);
        if(dlUri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(dlUri);
            // Unlike install, this adds no FLAG_ACTIVITY_NEW_TASK, so ctx should be an Activity.
            ctx.startActivity(intent);
        }
    }

    public static void install(Context context, String fileURI) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(fileURI);//fileURI 为安装文件的 URI 字符串
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The new-task flag lets callers start the installer from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getVersion(Context ctx){
        String verName = "";
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            verName = info.versionName;
        } catch (Throwable e) {
        }
        return verName;
    }

    public static String getSystemVersion(final Context ctx){
        // For example, Android 9 at API level 28 yields "9_28".
        return android.os.Build.VERSION.RELEASE + "_" + android.os.Build.VERSION.SDK_INT;
    }

}
