/*
 * Relays three system broadcasts (boot completed, connectivity change and user present) to
 * TimeTaskService by starting it. Each start carries a "who" label naming the trigger. The
 * connectivity and user-present starts also carry an "action" extra holding the broadcast action.
 * Any other broadcast is ignored.
 */
package des.qunar.com.campusbd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class ServiceLoader extends BroadcastReceiver {
    private String TIMER_ACTION = "com.Qunar.TimeTask";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String action = intent.getAction();

            // The boot case sets no "action" extra, so the service receives only the "who" label.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Intent i = new Intent(context.getApplicationContext(), TimeTaskService.class);
                i.putExtra("who", "loader - BOOT_COMPLETED");
                context.startService(i);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Intent i = new Intent(context.getApplicationContext(), TimeTaskService.class);
                i.putExtra("action", ConnectivityManager.CONNECTIVITY_ACTION);
                i.putExtra("who", "loader - CONNECTIVITY_CHANGE");
                context.startService(i);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Intent i = new Intent(context.getApplicationContext(), TimeTaskService.class);
                i.putExtra("action", Intent.ACTION_USER_PRESENT);
                i.putExtra("who", "loader - USER_PRESENT");
                context.startService(i);
            }
        } catch (Throwable e) {
            // Any failure is only printed, so onReceive still returns normally.
            e.printStackTrace();
        }
    }
}
