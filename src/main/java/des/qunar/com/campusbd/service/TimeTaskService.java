/*
 * A service that is only started, never bound: onBind returns null. onStartCommand runs the push
 * client's initialization again on every start.
 */
package des.qunar.com.campusbd.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.PushManager;

/**
 * Background service started by NoteActivity and ServiceLoader. Each start initializes the push
 * client again, so that boot, a network change or an unlock bring push back.
 */
public class TimeTaskService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushManager.getInstance().initialize(getApplicationContext());
        // START_STICKY asks the system to recreate the service after killing it. onStartCommand is
        // then called again, with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
