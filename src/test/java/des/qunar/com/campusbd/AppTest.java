/*
 * Robolectric tests of App. The first test feeds network fixes through the shadow LocationManager
 * and checks which of them become cookies. The second makes RecordingApp the application, so that
 * a crash on a worker thread can be followed into the crash log and then on to the handler that
 * was in place before App started. The fix helper moves the main looper on by 31 s before each fix
 * and idles it afterwards, so the callbacks for each fix have run before the asserts. RecordingApp
 * keeps what it sees in static fields, which the crash test reads after join returns.
 */
package des.qunar.com.campusbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.vallalia.wagon.qlocation.QunarLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** App: location cookies and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The app as started on a device whose previous crash handler records what reaches it. */
    public static class RecordingApp extends App {
        /**
         * The handler that was the default before RecordingApp put in its own; the crash test
         * restores it so that later tests in the same JVM do not keep the recorder.
         */
        static Thread.UncaughtExceptionHandler before;
        static Thread crashedThread;
        static Throwable crash;

        @Override
        public void onCreate() {
            // Fixes the device id, which the crash test expects to find inside the log file name.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "crash-device");
            before = Thread.getDefaultUncaughtExceptionHandler();
            // Installed before super.onCreate, so that App finds this recorder as the previous
            // handler; the crash test asserts that the same throwable and thread reach it.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
                crashedThread = thread;
                crash = ex;
            });
            super.onCreate();
        }
    }

    @Test
    public void locationFixAboveTenWritesTheLocationCookies() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Drops cookies left by earlier tests, so the null check below sees only what this test
        // writes.
        CookieManager.getInstance().removeAllCookies(null);
        shadowOf(Looper.getMainLooper()).idle(); // App's location start

        // Fixes at 10 reach App (QunarLocation keeps them) but write nothing.
        fix(app, 10.0, 116.31, 25);
        assertEquals(10.0, QunarLocation.getInstance().getLocation().getLatitude(), 0);
        fix(app, 39.98, 10.0, 25);
        assertEquals(10.0, QunarLocation.getInstance().getLocation().getLongitude(), 0);
        // One fix had latitude exactly 10 and the other had longitude exactly 10, so a coordinate
        // equal to 10 is enough to keep both cookies unwritten.
        assertNull(AppFlowTest.cookie("latitude"));

        // 116.3123456789 is expected as 116.312346, rounded to six decimals, while 39.98 and 25.5
        // come out without trailing zeros.
        fix(app, 39.98, 116.3123456789, 25.5f);
        assertEquals("39.98", AppFlowTest.cookie("latitude"));
        assertEquals("116.312346", AppFlowTest.cookie("longitude"));
        assertEquals("25.5", AppFlowTest.cookie("accuracy"));
    }

    @Test
    @Config(application = RecordingApp.class)
    public void uncaughtExceptionIsLoggedAsOneLineAndPassedOn() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The message holds a real newline, so the log check can see that it was escaped.
        IllegalStateException boom = new IllegalStateException("boom\nsecond line");
        Thread thread = new Thread(() -> {
            throw boom;
        });
        try {
            thread.start();
            thread.join();
        } finally {
            // Restores the handler in finally, so a failed join still leaves no recorder installed
            // for later tests.
            Thread.setDefaultUncaughtExceptionHandler(RecordingApp.before);
        }
        assertSame(boom, RecordingApp.crash);
        assertSame(thread, RecordingApp.crashedThread);

        // Exactly one file is expected, which relies on this test's fresh application cache
        // holding no earlier logs.
        File[] logs = new File(app.getCacheDir(), "logs").listFiles();
        assertEquals(1, logs.length);
        // The device id set in RecordingApp, followed by exactly 14 digits.
        assertTrue(logs[0].getName(), logs[0].getName().matches("errorlog_crash-device_\\d{14}"));
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertFalse(text.contains("\n"));
        // The log starts with the exception's toString, and every line break, including the one
        // inside the message, appears as a backslash followed by n, so the whole file is one line.
        assertTrue(text, text.startsWith("java.lang.IllegalStateException: boom\\nsecond line\\n"));
    }

    /** A network fix, 31 s after the last so that the 30 s scan span lets it through. */
    private static void fix(App app, double latitude, double longitude, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Runs what the simulated fix queued on the main looper, so its effects are visible when
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
