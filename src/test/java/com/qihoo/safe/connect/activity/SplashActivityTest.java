/*
 * Checks that a start other than the first sends the main screen on to the splash screen, and that
 * the splash finishes itself once about a second of main-looper time has passed. Before launching,
 * the test clears a static flag by reflection and stores false for the first-start preference, so
 * the launch takes the later-start path.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.util.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void aLaterStartShowsTheSplashForASecond() throws Exception {
        // setAccessible lets the test write the field whatever its access, and set(null, ...)
        // works only because the field is static.
        java.lang.reflect.Field launched = SplashActivity.class.getDeclaredField("launched");
        launched.setAccessible(true);
        launched.set(null, false); // a new process: earlier tests in this JVM set it
        // With the first-start flag stored as false, AppStart.launch is treated as a later start,
        // and that path is the one that opens the splash.
        PreferencesHelper.putConnectBoolean(AppState.getInstance().application, "pref_k_first_start_flag", false);
        Activity main = AppStart.launch();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertFalse(splash.isFinishing());
        // Robolectric's main looper runs only tasks due within the time given, so 1100 ms leaves a
        // 100 ms margin over the one second the test name expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(splash.isFinishing());
    }
}
