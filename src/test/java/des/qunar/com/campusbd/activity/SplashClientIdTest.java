package des.qunar.com.campusbd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.igexin.sdk.PushManager;

import des.qunar.com.campusbd.push.MessageCenter;
import des.qunar.com.campusbd.push.MessageCenterListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The splash holds for 2 s and for the push client id: on a first launch the id comes from the
 * push client's broadcast to PushReceiver; on a later launch the splash knows it at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashClientIdTest {

    /** Stands where the splash would put itself as MessageCenter's listener. */
    private static class Probe implements MessageCenterListener {
        final List<String> ids = new ArrayList<String>();

        @Override
        public void onUpdateClientId(String clientId) {
            ids.add(clientId);
        }

        @Override
        public void onReceiveMessage(String message) {
        }
    }

    @Test
    public void firstLaunchWaitsForTheBroadcastIdLaterLaunchHasItAtOnce() {
        Context app = RuntimeEnvironment.getApplication();
        assertNull(PushManager.getInstance().getClientid(app));

        // First launch: the splash takes MessageCenter's listener and moves on with the id the
        // push client broadcasts.
        Probe probe = new Probe();
        MessageCenter.getInstance().setListener(probe);
        Activity first = launchAndWait();
        assertTrue(probe.ids.isEmpty());
        String clientId = PushManager.getInstance().getClientid(app);
        assertNotNull(clientId);

        // Later launch: the id is known at once, so the splash leaves MessageCenter alone and
        // moves on after its 2 s although the broadcast id never reaches it.
        Probe later = new Probe();
        MessageCenter.getInstance().setListener(later);
        launchAndWait();
        assertEquals(clientId, PushManager.getInstance().getClientid(app));
        assertEquals(1, later.ids.size());
        assertEquals(clientId, later.ids.get(0));
        assertTrue(first.isFinishing());
    }

    /** Launches the splash and checks it starts MainActivity at 2 s, not before. */
    private static Activity launchAndWait() {
        Activity splash = Robolectric.buildActivity(NoteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return splash;
    }
}
