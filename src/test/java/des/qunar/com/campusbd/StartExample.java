/*
 * Walks the app's start under Robolectric against a local BackendStub. It goes from splash to main
 * to the web activity, building each one from the intent the one before it started, then sends a
 * network fix and waits for the activation the backend records. It prints the loaded URL, each
 * started activity, the cookies of both domains and the activations, and asserts nothing. The
 * backend URL lives in the campusbd.server system property only for the run; finally clears it and
 * stops the server, so later tests in the same JVM do not aim at a dead port.
 */
package des.qunar.com.campusbd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;



import com.lantalio.atom.browser.HyWebBaseActivity;

import des.qunar.com.campusbd.activity.MainActivity;
import des.qunar.com.campusbd.activity.NoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The start: does the host's part under Robolectric and prints what the app did. Not run by the
 * plain test command; README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Latest version 1.0 with an empty description and URL, so the stub answers an update
        // check with empty fields unless the posted version is older than 1.0.
        BackendStub backend = new BackendStub("1.0", "", "");
        backend.start();
        System.setProperty("campusbd.server", backend.getBaseUrl());
        try {
            App app = (App) RuntimeEnvironment.getApplication();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

            Activity splash = Robolectric.buildActivity(NoteActivity.class).setup().get();
            // Lets the splash's delayed work run on the looper clock; next reads the activity it
            // started, so that start must have happened within these two seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Activity main = Robolectric.buildActivity(MainActivity.class, next(splash)).setup().get();
            // Only created at first, so the URL the WebView loaded during onCreate is printed
            // before start, resume and visible run.
            ActivityController<HyWebBaseActivity> web = Robolectric.buildActivity(HyWebBaseActivity.class, next(main)).create();
            System.out.println("loaded: " + shadowOf(find(web.get().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
            web.start().postCreate(null).resume().visible();
            shadowOf(Looper.getMainLooper()).idle();

            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            // Both coordinates are above 10, which AppTest shows is needed for App to write the
            // location cookies.
            fix.setLatitude(39.98);
            fix.setLongitude(116.31);
            fix.setAccuracy(25);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();

            // The activation request is handled on the server's own thread, so this blocks for up
            // to 10 s; the result is not checked, and a timeout only shows up as fewer printed
            // activations.
            backend.awaitActivations(1, 10000);
            // Runs main-looper work that was queued during the wait, before the cookies are
            // printed.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("cookies for " + CookieSync.DOMAIN + ": "
                    + CookieManager.getInstance().getCookie(CookieSync.DOMAIN));
            System.out.println("cookies for " + App.COOKIE_DOMAIN + ": "
                    + CookieManager.getInstance().getCookie(App.COOKIE_DOMAIN));
            System.out.println("activations: " + backend.getActivations().values());
        } finally {
            System.clearProperty("campusbd.server");
            backend.stop();
        }
    }

    /** The first view of that type inside a view tree, such as the WebView that HyPRWebView wraps. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search: the root itself is checked first, then each child in index order.
        // The result is null when nothing matches, which includes a leaf of another type.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test sits in the loop condition, so a view that is not a group gets no
        // iterations and never reaches the casts.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Intent next(Activity from) {
        // The shadow hands out each started intent once, so a second call for the same activity
        // gives the next intent rather than this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        System.out.println("started: " + intent.getComponent().getClassName());
        return intent;
    }
}
