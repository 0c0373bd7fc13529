/*
 * Checks that the "Add a PC" dialog's neutral Share button sends the download link text through a
 * chooser to any app that handles plain-text ACTION_SEND.
 */
package com.qihoo.safe.connect.wizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceDialogTest {
    /** "Add a PC" offers the download link; Share hands it to any app that sends text. */
    @Test
    public void shareSendsTheDownloadLink() throws Exception {
        FragmentActivity main = (FragmentActivity) AppStart.launch();
        main.findViewById(R.id.add_device_button).performClick();
        // The click shows a DialogFragment through a fragment transaction; idling the main looper
        // runs it, so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        AddDeviceDialog dialog = (AddDeviceDialog) main.getSupportFragmentManager().findFragmentByTag("download");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // The share intent is wrapped in a chooser and read back from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the app's share_link_content string exactly.
        assertEquals(main.getString(R.string.share_link_content), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
