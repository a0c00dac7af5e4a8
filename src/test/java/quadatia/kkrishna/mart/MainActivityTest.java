package quadatia.kkrishna.mart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loadsShopPageFollowsProgressAndReloadsOnPull() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View root = activity.findViewById(R.id.main);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        WebView webView = activity.findViewById(R.id.webView);
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        assertSame(root, swipe.getParent());
        assertSame(swipe, webView.getParent());

        ShadowWebView shadowWeb = shadowOf(webView);
        assertEquals(MainActivity.SITE_URL, shadowWeb.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop-backend.example/item"));

        shadowWeb.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        shadowWeb.getWebViewClient().onPageFinished(webView, MainActivity.SITE_URL);
        assertEquals(View.GONE, progressBar.getVisibility());

        // a pull-down shows the spinner and ends in the layout calling its refresh listener
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, shadowWeb.getReloadInvocations());
        shadowWeb.getWebViewClient().onPageFinished(webView, MainActivity.SITE_URL);
        assertFalse(swipe.isRefreshing());
    }
}
