/*
 * Splash screen that opens MainActivity only after two conditions hold: 2 seconds have passed and
 * a push client ID is known. onCreate initializes the push SDK. If no ID is available yet, it
 * registers this activity as MessageCenter's listener so that onUpdateClientId can record one
 * later. Whichever of the delayed runnable and onUpdateClientId runs second calls
 * gotoMainActivity. It also enables Wi-Fi and starts a scan, and starts TimeTaskService.
 */
package des.qunar.com.campusbd.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.igexin.sdk.PushManager;

import des.qunar.com.campusbd.R;
import des.qunar.com.campusbd.push.MessageCenter;
import des.qunar.com.campusbd.push.MessageCenterListener;
import des.qunar.com.campusbd.service.TimeTaskService;

public class NoteActivity extends Activity implements MessageCenterListener {

    /**
     * Both flags start false and are only ever set to true. The delayed runnable and the listener
     * callback each set one and check the other.
     */
    Boolean timeout = false;
    Boolean gotClientID = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            );
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        PushManager.getInstance().initialize(this.getApplicationContext());
        // An empty ID means none is known yet. PushReceiver later passes one to
        // MessageCenter.updateClientId, and it reaches this activity only while this activity is
        // the listener.
        String clientID = PushManager.getInstance().getClientid(getApplicationContext());
        if (!TextUtils.isEmpty(clientID)) {
            gotClientID = true;
        } else {
            MessageCenter.getInstance().setListener(this);
        }

        // Wi-Fi is switched on if it is off, and a scan is requested. The second check also scans
        // when Wi-Fi was already on.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (!wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
            wm.startScan();
        }

        if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            wm.startScan();
        }

        View view = new View(this);
        view.setBackgroundResource(R.drawable.home_welcome_bg);
        setContentView(view);
        // 2000 ms is the minimum splash time. If the ID is still missing when the timer fires,
        // onUpdateClientId leaves later instead.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                timeout = true;
                if (gotClientID) {
                    gotoMainActivity();
                }
            }
        }, 2000);

        // The "who" extra names the trigger. A failure to start the service is only printed, so
        // the splash carries on.
        try {
            Intent service = new Intent(getApplicationContext(), TimeTaskService.class);
            service.putExtra("who", "loader - BOOT_COMPLETED");
            getApplicationContext().startService(service);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before the client ID came detaches the listener it set in onCreate.
        if (!gotClientID) {
            MessageCenter.getInstance().setListener(null);
        }
    }

    /**
     * Arrives via MessageCenter.updateClientId. It leaves only if the 2-second timer has already
     * fired; otherwise the timer does.
     */
    @Override
    public void onUpdateClientId(String clientId) {
        gotClientID = true;
        if (timeout) {
            gotoMainActivity();
        }
    }

    @Override
    public void onReceiveMessage(String message) {

    }

    /**
     * Clears the listener first so that later ID updates no longer reach this finishing activity.
     * finish runs even if startActivity throws.
     */
    private void gotoMainActivity() {
        MessageCenter.getInstance().setListener(null);
        try {
            Intent intent = new Intent(NoteActivity.this, MainActivity.class);
            startActivity(intent);
        } catch (Exception e) {
        }
        finish();
    }
}
