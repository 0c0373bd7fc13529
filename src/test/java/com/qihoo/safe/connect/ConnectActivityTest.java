/*
 * Two checks of the launched main screen with no server started: in demo mode the ViewPager has
 * three pages and the demo warning shows, and a progress dialog shown a second time gets its own
 * two-minute timeout rather than the first one's.
 */
package com.qihoo.safe.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.qihoo.safe.connect.common.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    @Test
    public void startShowsTheThreeTabsInDemoMode() throws Exception {
        Activity activity = AppStart.launch();

        assertEquals(ConnectActivity.class, activity.getClass());
        assertFalse(activity.isFinishing());
        assertNotNull(AppState.getInstance().deviceManager);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.main_demo_warning_layout).getVisibility());
    }

    @Test
    public void aProgressShownAgainKeepsItsOwnTwoMinutes() throws Exception {
        AppStart.launch();
        Handler handler = AppState.getInstance().uiHandler;
        // Moves the main looper clock 5 s ahead, so the first progress starts at 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        handler.sendEmptyMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
        handler.sendEmptyMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG);
        // Timeline: the first progress starts at 5 s, so its two-minute timeout falls at 125 s;
        // the second starts at 65 s and times out at 185 s. Idling 90 more seconds reaches 155 s,
        // past the first deadline but not the second, so the dialog must still show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        handler.sendEmptyMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
        // Running the looper delivers the START message, so the dialog exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof LoadingDialog);
        // The first progress's timeout would have come now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertTrue(progress.isShowing());
    }
}
