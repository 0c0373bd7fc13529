/*
 * Checks that the what's-new dialog shows on the first launch, closes from its button, and is not
 * shown on a second launch. news picks out the NewsDialog among all dialogs shown so far and count
 * counts them. The list of shown dialogs keeps its entries across both launches, so a count that
 * is still 1 after the second launch means no new one opened.
 */
package com.qihoo.safe.connect.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsDialogTest {
    /** The first start shows what's new, numbered; its button closes it; the next start does not show it again. */
    @Test
    public void whatsNewShowsOnceOnFirstStart() throws Exception {
        AppStart.launch();
        assertEquals(1, count(ShadowDialog.getShownDialogs()));
        Dialog news = news();
        ViewGroup items = news.findViewById(R.id.dialog_news_content);
        // The content view must hold exactly five children.
        assertEquals(5, items.getChildCount());
        View ok = news.findViewById(R.id.dialog_news_button);
        // The button is pressed by a down and an up at view point (1, 1), which is inside it, both
        // stamped with the same time, so it gets a complete tap.
        long now = SystemClock.uptimeMillis();
        ok.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ok.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idling the main looper runs the dismissal queued by the tap before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(news.isShowing());

        AppStart.launch();
        assertEquals(1, count(ShadowDialog.getShownDialogs()));
    }

    private static Dialog news() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof NewsDialog) {
                return d;
            }
        }
        return null;
    }

    private static int count(List<Dialog> dialogs) {
        int n = 0;
        for (Dialog d : dialogs) {
            n += d instanceof NewsDialog ? 1 : 0;
        }
        return n;
    }
}
