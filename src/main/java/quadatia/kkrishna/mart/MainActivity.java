/*
 * Shows the shop web page in a WebView inside a pull-to-refresh layout with a progress bar, and
 * ties the page's sign-in to AlarmReceiver's polling loop. onCreate wires the clients so that page
 * progress drives the bar, a finished page hides the bar and ends the refresh spinner, and a pull
 * reloads. The loop starts on every create, and ShopBridge later stops it for a guest or restarts
 * it for a signed-in user.
 */
package quadatia.kkrishna.mart;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends Activity {

    static final String SITE_URL = "https://shop-backend.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        SwipeRefreshLayout swipeContainer = findViewById(R.id.swipeContainer);
        WebView webView = findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient keeps every link inside the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // For example, a progress of 40 shows the bar and 100 hides it.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        swipeContainer.setOnRefreshListener(webView::reload);

        // Added before loadUrl because WebView exposes an added interface only to pages loaded
        // after the call, so the first page can already call it.
        webView.addJavascriptInterface(new ShopBridge(), "Android");

        webView.loadUrl(SITE_URL);

        AlarmReceiver.startAlarmLoop(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /** The shop page hands the signed-in user's id over as Android.setUserId(id). */
    class ShopBridge {
        @JavascriptInterface
        public void setUserId(String userId) {
            getSharedPreferences(AlarmReceiver.PREFS_NAME, MODE_PRIVATE).edit()
                    .putString(AlarmReceiver.KEY_USER_ID, userId).apply();
            if (AlarmReceiver.isGuest(userId)) {
                AlarmReceiver.stopAlarmLoop(MainActivity.this);
            } else {
                AlarmReceiver.startAlarmLoop(MainActivity.this);
            }
        }
    }
}
