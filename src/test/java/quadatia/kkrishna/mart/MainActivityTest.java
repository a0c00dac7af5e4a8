/*
 * Checks MainActivity under Robolectric. Robolectric.setupActivity runs it through create, start
 * and resume, and each test then inspects the views, the WebView's shadow, the alarm manager or
 * the JavaScript bridge that onCreate set up.
 */
package quadatia.kkrishna.mart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loadsShopPageFollowsProgressAndReloadsOnPull() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        WebView webView = activity.findViewById(R.id.webView);
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // SwipeRefreshLayout handles the pull gesture only for its direct child, so the WebView
        // must sit directly inside it.
        assertSame(activity.findViewById(R.id.main), swipe.getParent());
        assertSame(swipe, webView.getParent());

        ShadowWebView shadowWeb = shadowOf(webView);
        assertEquals(MainActivity.SITE_URL, shadowWeb.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Robolectric's WebView loads no page, so the clients are called by hand. Since 40 is
        // below 100, the bar shows.
        shadowWeb.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowWeb.getWebViewClient().onPageFinished(webView, MainActivity.SITE_URL);
        assertEquals(View.GONE, progressBar.getVisibility());

        // a pull-down shows the spinner and ends in the layout calling its refresh listener
        swipe.setRefreshing(true);
        // The layout keeps its refresh listener in a private field with no getter, so it is read
        // by reflection and called as a finished pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // One reload proves the listener is webView::reload, and the finished page then ends the
        // spinner.
        assertEquals(1, shadowWeb.getReloadInvocations());
        shadowWeb.getWebViewClient().onPageFinished(webView, MainActivity.SITE_URL);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void openingAppStartsAlarmLoopWithChannelAndAsksForNotifications() {
        long opened = System.currentTimeMillis();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The first alarm is expected about 5 000 ms after opening, within 500 ms, and must target
        // AlarmReceiver.
        assertEquals(5_000, alarm.triggerAtTime - opened, 500);
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("kkrishna_mart_default"));
        // Holds only when the run's SDK is 33 or higher, matching the check in onCreate.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void shopPageUserIdIsStoredAndGuestStopsAlarmLoop() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        MainActivity.ShopBridge bridge = (MainActivity.ShopBridge)
                shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");

        // Called directly on the test thread. The guest id must cancel the alarm that onCreate
        // scheduled, and a real id must store the id and schedule an alarm again.
        bridge.setUserId("guest");
        assertNull(alarms.peekNextScheduledAlarm());
        bridge.setUserId("u42");
        // These literal names must equal AlarmReceiver.PREFS_NAME and KEY_USER_ID.
        assertEquals("u42", activity.getSharedPreferences("kmart_prefs", 0).getString("user_id", null));
        assertNotNull(alarms.peekNextScheduledAlarm());
    }
}
