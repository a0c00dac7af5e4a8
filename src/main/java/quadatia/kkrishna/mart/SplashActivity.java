/*
 * Shows the splash layout, then after SPLASH_DELAY_MS on the main looper opens MainActivity and
 * finishes, so Back from MainActivity does not return here.
 */
package quadatia.kkrishna.mart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class SplashActivity extends Activity {

    static final long SPLASH_DELAY_MS = 1_500L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }, SPLASH_DELAY_MS);
    }
}
