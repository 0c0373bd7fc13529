/*
 * Checks that the email screen keeps its confirm button disabled and shows the invalid hint for an
 * incomplete address, and returns a complete one with RESULT_OK in the "extra_email" extra.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.qihoo.safe.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendMailActivityTest {
    @Test
    public void returnsAValidAddress() {
        SendMailActivity screen = Robolectric.buildActivity(SendMailActivity.class).setup().get();
        EditText edit = screen.findViewById(R.id.set_email_address_edit);
        View confirm = screen.findViewById(R.id.set_email_confirm_btn);
        edit.setText("bob@");
        // An address ending at "@" keeps the confirm button disabled and shows the invalid hint.
        assertFalse(confirm.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.set_email_invalidate).getVisibility());
        edit.setText("bob@example.com");
        long now = SystemClock.uptimeMillis();
        // Sends a raw DOWN and UP at the same time and at point (1, 1) instead of calling
        // performClick.
        confirm.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        confirm.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The typed address comes back unchanged in the result Intent.
        assertEquals("bob@example.com", shadowOf(screen).getResultIntent().getStringExtra("extra_email"));
    }
}
