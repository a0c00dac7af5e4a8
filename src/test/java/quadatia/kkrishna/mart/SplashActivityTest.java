/*
 * Checks that the launcher intent opens SplashActivity. The splash must show the logo and start
 * nothing until SPLASH_DELAY_MS of main-looper time has passed, then start MainActivity and
 * finish.
 */
package quadatia.kkrishna.mart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherShowsLogoThenOpensMainActivityAndFinishes() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ImageView logo = splash.findViewById(R.id.splashLogo);
        // getCreatedFromResId tells which drawable resource the ImageView got its image from.
        assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // setup() does not move the paused looper's clock, so the delayed start has not run yet.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Advancing exactly 1 500 ms runs the postDelayed task.
        ShadowLooper.idleMainLooper(SplashActivity.SPLASH_DELAY_MS, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
