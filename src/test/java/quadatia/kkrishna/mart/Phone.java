/*
 * Helpers that play the phone's part for the tests and PhoneRun. startBackend launches the backend
 * process and blocks until it listens, and notifications lists everything posted so far. fireAlarm
 * fires whatever alarm is currently scheduled, so an alarm must already exist.
 */
package quadatia.kkrishna.mart;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** Plays the phone around the app under Robolectric, with the backend stand-in. */
final class Phone {

    private Phone() {}

    /** Starts stubs/ShopBackend.java on kmart.base_url's port and waits until it listens. */
    static Process startBackend(String dataDir) throws IOException {
        // The kmart.base_url property must carry an explicit port, because URI.getPort returns -1
        // otherwise.
        int port = URI.create(System.getProperty("kmart.base_url")).getPort();
        // The path is relative, so runs must start from the project root. Stderr is merged in, so
        // readLine blocks on the first output line and returns null only if the process ends
        // without printing.
        Process backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ShopBackend.java", String.valueOf(port), dataDir).redirectErrorStream(true).start();
        // it prints one line once it listens
        if (new BufferedReader(new InputStreamReader(backend.getInputStream())).readLine() == null) {
            throw new IOException("backend stand-in did not start");
        }
        return backend;
    }

    static List<Notification> notifications(Context ctx) {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Fires the app's alarm as the system does, and waits until the app has set the next one and
     * posted at least the given number of notifications (pictures download on other threads).
     */
    static ScheduledAlarm fireAlarm(Context ctx, int notificationsExpected) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Waits at most 500 × 20 ms, about 10 s. The count covers all notifications so far, so
        // callers pass a running total, and 0 waits only for the next alarm.
        for (int i = 0; i < 500 && (alarms.peekNextScheduledAlarm() == null
                || notifications(ctx).size() < notificationsExpected); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Thread.sleep(300);  // room for a notification too many to show up
        ShadowLooper.idleMainLooper();
        return alarms.peekNextScheduledAlarm();
    }
}
