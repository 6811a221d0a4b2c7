/*
 * Receives push broadcasts and branches on the integer extra "action": 10001 carries a payload and
 * 10002 a client ID. A payload is parsed as JSON with an id and a title, then shown as a
 * notification whose tap opens MainActivity with the full payload under "paylord". A client ID is
 * handed to MessageCenter, which passes it to its current listener, such as the splash screen.
 */
package des.qunar.com.campusbd.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import des.qunar.com.campusbd.App;
import des.qunar.com.campusbd.R;
import des.qunar.com.campusbd.activity.MainActivity;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent != null ? intent.getExtras() : null;

        if (bundle != null) {
            bundle.getInt("action");
            // A missing action reads as 0 and falls to default. Only the two codes below are acted
            // on.
            switch (bundle.getInt("action")) {
                case 10001:
                    // 获取透传数据
                    byte[] payload = bundle.getByteArray("payload");
                    // The bytes are decoded with the platform default charset.
                    final String message = new String(payload);
                    if (null != message) {
                        try {
                            // Example: {"id":7,"title":"New task"} posts notification 7 with the
                            // text "New task". A missing id or title throws and the message is
                            // dropped. An empty title exits the switch through break.
                            JSONObject obj = new JSONObject(message);
                            int id = obj.getInt("id");
                            String title = obj.getString("title");
                            if (TextUtils.isEmpty(title)) {
                                break;
                            }
                            showNotification(id, title, message);
                        } catch (Throwable t) {

                        }
                    }
                    break;

                case 10002:
                    // 获取ClientID(CID)
                    String cid = bundle.getString("clientid");
                    MessageCenter.getInstance().updateClientId(cid);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * id serves as both the PendingIntent request code and the notification id. A later push with
     * the same id therefore replaces the shown notification and, through FLAG_UPDATE_CURRENT, the
     * payload extra of its intent. Different ids keep separate intents.
     */
    public static void showNotification(int id, String title, String payload) {
        // Takes the context from App, so this static method needs no caller-supplied context.
        Context context = App.getInstance().getApplicationContext();
        NotificationManager manager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));

        Intent intent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("paylord", payload);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The heading is a fixed string and the push title becomes the body text. Auto-cancel
        // removes the notification once tapped.
        Notification notification = new Notification.Builder(context)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setContentTitle("拉新助手")
                .setContentText(title)
                .setSmallIcon(R.drawable.push)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentIntent(pendingIntent)
                .setExtras(bundle)
                .setLights(Color.BLUE, 500, 500)
                .build();
        manager.notify(id, notification);
    }
}
