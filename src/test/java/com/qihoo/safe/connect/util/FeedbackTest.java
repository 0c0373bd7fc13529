/*
 * Checks the mail that Feedback.sendFeedbackEmail starts: a chooser wrapping an ACTION_SEND intent
 * with the support address, a subject naming the problem type, version and device, and a body that
 * opens with the debug text and version and ends with the problem description.
 */
package com.qihoo.safe.connect.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.safe.connect.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /** The feedback mail goes to support with the problem, the version, the device and the debug text filled in. */
    @Test
    public void feedbackMailIsFilledIn() throws Exception {
        Activity main = AppStart.launch();
        // The third argument ends up after "Debug: " on the body's first line.
        Feedback.sendFeedbackEmail(main, Feedback.FeedbackType.LONGIN, "Pixel");

        // The mail intent is not started directly but wrapped in a chooser, and is read back from
        // its EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The device part of the subject is taken from UiUtils.getDeviceName(), so the assertion
        // holds on any device name.
        assertEquals("Sign-in problem (version 3.0.0.118, " + UiUtils.getDeviceName() + ")", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start and end of the body are pinned, since the Android line carries a value
        // that depends on the runtime.
        assertTrue(body, body.startsWith("Debug: Pixel\nVersion: 3.0.0.118\nAndroid: "));
        assertTrue(body, body.endsWith("\nSign-in problem"));
    }
}
