/*
 * Follows a first run: without a saved account the app opens in demo mode with four demo PCs and
 * starts the getting-start screen; tapping the demo banner opens the login screen, and after a
 * sign-in the banner hides and the owner's PCs replace the demo ones.
 */
package com.qihoo.safe.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.qihoo.safe.connect.activity.LoginActivity;
import com.qihoo.safe.connect.wizard.GettingStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {
    @Test
    public void freshInstallShowsDemoAndTheBannerLeadsToSignIn() throws Exception {
        AccountServer server = StandIns.start();
        try {
            Activity activity = AppStart.launch();
            // Started activities are gathered across polls because getNextStartedActivity removes
            // each intent it returns, and the getting-start screen need not be the first one
            // started.
            List<String> started = new ArrayList<>();
            StandIns.waitFor("the getting-start screen", () -> {
                for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    started.add(i.getComponent().getClassName());
                }
                return started.contains(GettingStart.class.getName());
            });
            assertEquals(4, AppState.getInstance().deviceManager.getAllDevices().size());

            View banner = activity.findViewById(R.id.main_demo_warning_layout);
            // A down and an up at the same time and point inside the banner make a tap, which runs
            // its click handling.
            long now = SystemClock.uptimeMillis();
            banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            StandIns.waitFor("the login screen", () -> {
                // Each poll looks only at the next started activity; any other activity started is
                // consumed and ignored.
                Intent i = shadowOf(activity).getNextStartedActivity();
                return i != null && i.getComponent().getClassName().equals(LoginActivity.class.getName());
            });

            StandIns.signIn(server);
            StandIns.waitFor("the banner to go", () -> banner.getVisibility() == View.GONE);
            // The sync adds the owner's PCs, then drops the demo PCs the server does not list.
            StandIns.waitFor("the owner's PCs in place of the demo PCs", () -> AppState.getInstance().deviceManager.getDevice("100001") != null
                    && AppState.getInstance().deviceManager.getDevice("101") == null);
            // The owner's sign-in must also have taken the main controller out of demo mode.
            assertTrue(!AppState.getInstance().mainController.isDemoMode());
        } finally {
            server.stop();
        }
    }
}
