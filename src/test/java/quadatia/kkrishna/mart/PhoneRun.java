/*
 * Drives the whole app once, as a launch would. It starts the backend on the sample data in
 * stubs/data, opens the launcher activity, lets the splash delay pass, and opens MainActivity from
 * the intent the splash started. It then signs the user in through the JavaScript bridge, fires
 * three alarms while printing each cycle's new notifications, and taps the first notification. It
 * asserts nothing; the printed output is the result.
 */
package quadatia.kkrishna.mart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start (see README), not a test: runs the app under Robolectric as a phone would,
 * against the backend stand-in with its sample data, for the user given as -Dkmart.user.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

    @Test
    public void run() throws Exception {
        // Sends the app's Log output to standard output alongside the printed lines.
        ShadowLog.stream = System.out;
        Process backend = Phone.startBackend("stubs/data");
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            // Advances the paused main looper's clock by the splash delay so the delayed start
            // runs.
            ShadowLooper.idleMainLooper(SplashActivity.SPLASH_DELAY_MS, TimeUnit.MILLISECONDS);
            Intent opened = shadowOf(splash).getNextStartedActivity();
            System.out.println("Splash opened " + opened.getComponent().getClassName());
            // Robolectric does not launch a started activity by itself, so MainActivity is built
            // from the captured intent.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();

            String user = System.getProperty("kmart.user", "demo");
            System.out.println("Shop page signs in " + user);
            ((MainActivity.ShopBridge) shadowOf((WebView) main.findViewById(R.id.webView))
                    .getJavascriptInterface("Android")).setUserId(user);

            for (int cycle = 1; cycle <= 3; cycle++) {
                System.out.println("-- alarm " + cycle);
                // Notifications accumulate, so only those past this count are new in this cycle.
                int before = Phone.notifications(app).size();
                Phone.fireAlarm(app, 0);
                for (Notification n : Phone.notifications(app).subList(before, Phone.notifications(app).size())) {
                    System.out.println("NOTIFICATION " + n.extras.getString(Notification.EXTRA_TITLE)
                            + (n.extras.get(Notification.EXTRA_PICTURE) != null ? " [picture]\n  " : " [text only]\n  ")
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace("\n", "\n  "));
                }
            }
            if (!Phone.notifications(app).isEmpty()) {
                Phone.notifications(app).get(0).contentIntent.send();
                System.out.println("Tapping the first notification opened "
                        + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            }
        } finally {
            // The backend is killed even when the run fails, which frees its port.
            backend.destroy();
        }
    }
}
