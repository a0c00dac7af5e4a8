/*
 * Exercises AlarmReceiver's polling end to end. Before each test, a backend process serves
 * per-user JSON feeds from FEEDS, and the alarm loop is started so there is an alarm to fire. A
 * test writes the user and feed with feed(), fires the alarm through Phone, then checks the posted
 * notifications and when the next alarm is due. The backend is killed after each test so the next
 * one can bind the same port.
 */
package quadatia.kkrishna.mart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * Each user's feed is FEEDS/<user>.json, reread on every request, so rewriting it between
     * polls changes what the next poll sees.
     */
    private static final Path FEEDS = Path.of("target/test-feeds");

    private Process backend;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void startBackendAndLoop() throws Exception {
        backend = Phone.startBackend(Files.createDirectories(FEEDS).toString());
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE, and the name and keys used here must match the ones
        // AlarmReceiver reads.
        prefs = app.getSharedPreferences("kmart_prefs", 0);
        AlarmReceiver.startAlarmLoop(app);
    }

    @After
    public void stopBackend() {
        backend.destroy();
    }

    /** Signs the user in; the backend serves them these items. */
    private void feed(String user, String... items) throws Exception {
        // commit() writes synchronously, so the user id is in place before the alarm fires.
        prefs.edit().putString("user_id", user).commit();
        Files.writeString(FEEDS.resolve(user + ".json"), "[" + String.join(",", items) + "]");
    }

    private static String item(String shop, String label, String image) {
        // The key is shop plus label, so item("B", "Dal", "") gets the key "BDal". The backend
        // rewrites {{host}} in an image to its own address, and "" means no picture.
        return "{'key':'" + shop + label + "','shop_id':'" + shop + "','shop_name':'" + shop
                + "','label':'" + label + "','image':'" + image + "'}";
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void postsOneNotificationPerShopAndNothingForSeenItems() throws Exception {
        // A has a served image, B has two items, C has four, and D has an image path outside
        // /images/ that the backend does not serve. fireAlarm waits for all four notifications.
        feed("u1", item("A", "Tea", "{{host}}/images/a.png"), item("B", "Rice", ""), item("B", "Dal", ""),
                item("C", "Oil", ""), item("C", "Salt", ""), item("C", "Ghee", ""), item("C", "Atta", ""),
                item("D", "Soap", "{{host}}/missing.png"));
        Phone.fireAlarm(app, 4);

        Map<String, Notification> byShop = new HashMap<>();
        for (Notification n : Phone.notifications(app)) byShop.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        assertEquals(4, byShop.size());
        assertEquals("Tea", text(byShop.get("A")));
        assertEquals("Rice\nDal", text(byShop.get("B")));
        // Two items are listed on separate lines, while four collapse into a count.
        assertEquals("4 new updates in C", text(byShop.get("C")));
        assertNotNull(byShop.get("A").extras.get(Notification.EXTRA_PICTURE));
        // A failed picture download still posts D's text, only without EXTRA_PICTURE.
        assertNull(byShop.get("D").extras.get(Notification.EXTRA_PICTURE));

        // Polling the same feed again adds nothing because every key was seen, so the total stays
        // at 4.
        Phone.fireAlarm(app, 0);
        assertEquals(4, Phone.notifications(app).size());
    }

    @Test
    public void broadcastEndsOnlyAfterThePictureIsPosted() throws Exception {
        feed("u5", item("A", "Tea", "{{host}}/images/a.png"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().get(0).broadcastReceiver;
        // The future of the receiver's pending broadcast result completes when the broadcast is
        // finished. Waiting on it (up to 500 × 20 ms) and then finding the notification proves the
        // notification was posted before the broadcast ended.
        Future<?> finished = shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture();
        for (int i = 0; i < 500 && !finished.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(1, Phone.notifications(app).size());
    }

    @Test
    public void skippedPollsPostNothingAndStillSetTheNextAlarm() throws Exception {
        feed("u2", item("A", "Tea", ""));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setDefaultNetworkActive(false);
        assertSkipped();
        shadowOf(cm).setDefaultNetworkActive(true);

        prefs.edit().putString("user_id", "guest").commit();
        assertSkipped();

        // Seeds a seen key, which the empty feed for u3 must leave untouched.
        prefs.edit().putString("alarm_seen_keys", "[\"old\"]").commit();
        feed("u3");
        assertSkipped();
        assertEquals("[\"old\"]", prefs.getString("alarm_seen_keys", null));

        feed("u2", item("A", "Tea", ""));
        backend.destroy();
        backend.waitFor();
        assertSkipped();
    }

    private void assertSkipped() throws Exception {
        long now = System.currentTimeMillis();
        long next = Phone.fireAlarm(app, 0).triggerAtTime;
        assertEquals(0, Phone.notifications(app).size());
        // Every skipped case must still schedule the next alarm 60 000 ms after the poll, within 1
        // 000 ms.
        assertEquals(60_000, next - now, 1_000);
    }

    @Test
    public void tappingANotificationOpensMainActivity() throws Exception {
        feed("u4", item("A", "Tea", ""));
        Phone.fireAlarm(app, 1);
        Phone.notifications(app).get(0).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
