/*
 * Polls a backend for new items on a self-rescheduling alarm and posts one notification per shop
 * for items it has not seen before. startAlarmLoop creates the notification channel and sets the
 * first alarm. Each firing checks connectivity, then moves to a background thread where
 * fetchAndNotify reads the stored user id, fetches the feed, compares it with keys saved in
 * SharedPreferences and hands each shop's group to showNotification. Every path ends by scheduling
 * the next alarm, so the loop runs until stopAlarmLoop cancels the shared PendingIntent. The
 * stored user id, the seen-key list and the notification id counter are the state kept between
 * polls.
 */
package quadatia.kkrishna.mart;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The receiver schedules itself: each firing sets the next alarm, so the loop stops if any path
 * returns without calling scheduleNextAlarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG                   = "AlarmReceiver";
    private static final String NOTIF_CHANNEL_ID     = "kkrishna_mart_default";
    /**
     * Delay after a poll that posted at least one notification; the idle delay follows no network,
     * no news or an error.
     */
    private static final long   INTERVAL_ACTIVE_MS   = 60_000L;
    private static final long   INTERVAL_IDLE_MS     = 60_000L;
    // The system property kmart.base_url points the poll at another backend (the stand-in in stubs/).
    private static final String BASE_URL             = System.getProperty("kmart.base_url",
            "https://shop-backend.example/na_notification_send_d.php");

    /**
     * Package-visible so the rest of the package can share the prefs file and the user id key that
     * each poll reads.
     */
    static final String PREFS_NAME      = "kmart_prefs";
    static final String KEY_USER_ID     = "user_id";
    /**
     * Holds a JSON array string of the item keys from the last non-empty feed.
     */
    private static final String KEY_SEEN_KEYS   = "alarm_seen_keys";
    /**
     * The remainder of the clock modulo Integer.MAX_VALUE keeps the seed between zero and
     * Integer.MAX_VALUE minus one.
     */
    private static final AtomicInteger NEXT_NOTIF_ID =
            new AtomicInteger((int)(System.currentTimeMillis() % Integer.MAX_VALUE));

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "⏰ Alarm fired");

        // Offline cycles reschedule at once and return without goAsync, because there is no
        // background work to wait for.
        if (!isInternetAvailable(context)) {
            Log.d(TAG, "❌ No internet — skipping this cycle");
            scheduleNextAlarm(context, INTERVAL_IDLE_MS);
            return;
        }

        // goAsync keeps the broadcast alive after onReceive returns, so the worker thread can
        // finish the network work; finish is called once, in the finally block.
        final PendingResult pendingResult = goAsync();

        new Thread(() -> {
            // Starts as idle, so an exception still leads to a valid reschedule.
            long nextInterval = INTERVAL_IDLE_MS;
            try {
                boolean found = fetchAndNotify(context);
                nextInterval = found ? INTERVAL_ACTIVE_MS : INTERVAL_IDLE_MS;
            } catch (Exception e) {
                Log.e(TAG, "Poll error", e);
            } finally {
                scheduleNextAlarm(context, nextInterval);
                try { pendingResult.finish(); } catch (Exception ignored) {}
            }
        }).start();
    }

    /**
     * Returns true only when the active network has a Wi-Fi, cellular or Ethernet transport. It
     * does not check that the network actually reaches the internet, so a failed request later
     * makes fetchAndNotify return false.
     */
    private boolean isInternetAvailable(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Exception e) {
            Log.e(TAG, "Network check failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true only when new items were found and showNotification was called for every shop
     * group; every early exit and every exception returns false.
     */
    private boolean fetchAndNotify(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = prefs.getString(KEY_USER_ID, "");
        if (isGuest(userId)) {
            Log.d(TAG, "No user_id — skip");
            return false;
        }

        // The millisecond timestamp makes each poll URL unique.
        String urlStr = BASE_URL + "/check_new_items.php?user_id="
                + URLEncoder.encode(userId)
                + "&_=" + System.currentTimeMillis();

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
            conn.setRequestProperty("X-App-Poll", "1");
            conn.connect();

            int code = conn.getResponseCode();
            // Any status other than 200 counts as no news and leaves the stored keys untouched.
            if (code != 200) { Log.w(TAG, "HTTP " + code); return false; }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            JSONObject json = new JSONObject(sb.toString());
            JSONArray feed  = json.optJSONArray("feed");
            // A missing or empty feed returns before the seen keys are rewritten, so the stored
            // list survives an empty response.
            if (feed == null || feed.length() == 0) {
                Log.d(TAG, "Empty feed");
                return false;
            }

            // ── Seen keys ─────────────────────────────────────────────────────
            String seenRaw = prefs.getString(KEY_SEEN_KEYS, "[]");
            // On the first run the default "[]" gives an empty set, so every item in the first
            // feed counts as new.
            JSONArray seenArr = new JSONArray(seenRaw);
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < seenArr.length(); i++) seen.add(seenArr.getString(i));

            // ── Separate new items ────────────────────────────────────────────
            List<JSONObject> newItems = new ArrayList<>();
            List<String> allKeys = new ArrayList<>();
            for (int i = 0; i < feed.length(); i++) {
                JSONObject item = feed.getJSONObject(i);
                // Items without a key all share the empty key: they are new on the first poll and
                // seen on every poll after that.
                String key = item.optString("key", "");
                allKeys.add(key);
                if (!seen.contains(key)) newItems.add(item);
            }

            // Save all keys as seen
            JSONArray newSeen = new JSONArray();
            for (String k : allKeys) newSeen.put(k);
            // The stored list is replaced by this feed's keys, not merged. With seen [a, b] and
            // feed [b, c], only c is new and [b, c] is stored, so a counts as new again if it
            // returns. The keys are saved before posting, so an item is not offered twice even if
            // posting fails.
            prefs.edit().putString(KEY_SEEN_KEYS, newSeen.toString()).apply();

            if (newItems.isEmpty()) {
                Log.d(TAG, "Nothing new (" + feed.length() + " total)");
                return false;
            }

            Log.d(TAG, "✅ " + newItems.size() + " new items");

            // ── Group by shop ─────────────────────────────────────────────────
            Map<String, List<JSONObject>> byShop = new HashMap<>();
            for (JSONObject item : newItems) {
                String sid = item.optString("shop_id", "0");
                if (!byShop.containsKey(sid)) byShop.put(sid, new ArrayList<>());
                byShop.get(sid).add(item);
            }

            // ── One notification per shop ─────────────────────────────────────
            for (List<JSONObject> group : byShop.values()) {
                JSONObject first  = group.get(0);
                // The title comes from the group's first item.
                String shopName   = first.optString("shop_name", "Corner Shop");
                String notifBody;
                // One item shows its label; two or three items show their labels one per line;
                // five items from "Corner Shop" give "5 new updates in Corner Shop".
                if (group.size() == 1) {
                    notifBody = first.optString("label", "New item");
                } else if (group.size() <= 3) {
                    StringBuilder lines = new StringBuilder();
                    for (int i = 0; i < group.size(); i++) {
                        if (i > 0) lines.append("\n");
                        lines.append(group.get(i).optString("label", ""));
                    }
                    notifBody = lines.toString();
                } else {
                    notifBody = group.size() + " new updates in " + shopName;
                }

                // The first non-empty image in the group is used; with none, the notification is
                // text only.
                String imageUrl = "";
                for (JSONObject it : group) {
                    String img = it.optString("image", "");
                    if (!img.isEmpty()) { imageUrl = img; break; }
                }

                showNotification(ctx, shopName, notifBody, imageUrl);
            }

            return true;

        } catch (Exception e) {
            Log.e(TAG, "Fetch failed", e);
            return false;
        } finally {
            // Runs on every return path, including the early ones inside the try.
            if (conn != null) conn.disconnect();
        }
    }

    private void showNotification(Context ctx, String title,
                                  String body, String imageUrl) {
        // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TOP brings
        // an existing MainActivity to the front by clearing what sits above it.
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent for the same activity.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // BigTextStyle lets the two- or three-line body expand in full.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, NOTIF_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pi)
                .setAutoCancel(true);

        // Ids count up from the clock's value at start, so notifications posted within the same
        // millisecond (one per shop in a poll) do not replace each other.
        int notifId = NEXT_NOTIF_ID.getAndIncrement();
        NotificationManagerCompat manager = NotificationManagerCompat.from(ctx);

        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The image is fetched off the main thread, and the notification is posted only after
            // the download finishes or fails. On failure it shows text only. The poll waits until
            // it is posted, so the broadcast is not finished while the picture is still loading.
            CountDownLatch posted = new CountDownLatch(1);
            new Thread(() -> {
                Bitmap bmp = null;
                HttpURLConnection c = null;
                try {
                    URL url = new URL(imageUrl);
                    c = (HttpURLConnection) url.openConnection();
                    c.setConnectTimeout(15_000);
                    c.setReadTimeout(15_000);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
                    c.connect();
                    if (c.getResponseCode() == 200) {
                        InputStream is = c.getInputStream();
                        bmp = BitmapFactory.decodeStream(is);
                        is.close();
                    }
                } catch (Exception ignored) {
                } finally {
                    if (c != null) c.disconnect();
                }

                final Bitmap bitmap = bmp;
                // The style is changed and the notification posted on the main looper. The caller
                // must therefore not be on the main thread, or await below would block the looper
                // this runnable needs.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap);
                        // Passing a null big large icon hides the large icon in the expanded view,
                        // so the picture is not shown twice.
                        builder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap).bigLargeIcon((Bitmap) null)
                                .setBigContentTitle(title).setSummaryText(body));
                    }
                    // A SecurityException from notify is swallowed, so a refused post only leaves
                    // that shop without a notification.
                    try { manager.notify(notifId, builder.build()); }
                    catch (SecurityException ignored) {}
                    // Counting down after notify releases the waiting poll thread only once the
                    // post has been attempted.
                    posted.countDown();
                });
            }).start();
            // The wait has no time limit of its own; it is bounded by the 15-second connect and
            // read timeouts of the image request.
            try { posted.await(); } catch (InterruptedException ignored) {}
        } else {
            try { manager.notify(notifId, builder.build()); }
            catch (SecurityException ignored) {}
        }
    }

    /**
     * Always uses request code 0 and this receiver as the target, so each call replaces the
     * pending alarm instead of adding one, and stopAlarmLoop finds the same PendingIntent.
     */
    public static void scheduleNextAlarm(Context ctx, long intervalMs) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP measures wall-clock time, so the trigger is computed from currentTimeMillis
        // and wakes the device.
        long triggerAt = System.currentTimeMillis() + intervalMs;
        try {
            // From Android 12 an exact alarm needs the exact-alarm permission; without it the
            // inexact idle-allowed alarm is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.canScheduleExactAlarms())
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                else
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
            Log.d(TAG, "Next alarm in " + (intervalMs / 1000) + "s");
        } catch (SecurityException e) {
            Log.e(TAG, "Exact alarm denied, falling back: " + e.getMessage());
            // The inexact alarm still keeps the loop going when the exact one is refused.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    /**
     * Null, empty and the literal "guest" all count as having no user, so no request is made.
     */
    static boolean isGuest(String userId) {
        return userId == null || userId.isEmpty() || "guest".equals(userId);
    }

    public static void startAlarmLoop(Context ctx) {
        Log.d(TAG, "Starting alarm loop");
        // The channel must exist before the first poll posts to it (Android 8+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(NOTIF_CHANNEL_ID, ctx.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_HIGH));
        }
        // The first poll is due 5 seconds after the loop starts.
        scheduleNextAlarm(ctx, 5_000L);
    }

    public static void stopAlarmLoop(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ctx, AlarmReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pi != null && am != null) {
                am.cancel(pi);
                // Cancelling the PendingIntent itself also invalidates it, so a later lookup with
                // FLAG_NO_CREATE no longer finds it.
                pi.cancel();
                Log.d(TAG, "Alarm loop stopped");
            }
        } catch (Exception e) {
            Log.e(TAG, "stopAlarmLoop failed: " + e.getMessage());
        }
    }
}
