/*
 * Checks renaming a PC from its summary dialog. A first edit is saved to the AccountServer and
 * shows up in the app's device manager. Then, with the server stopped, a second edit fails, shows
 * an error toast and puts the old name back. The DevicesFragmentTest helpers sign in, open the
 * dialog for Work PC and tap its edit button. A TextWatcher records which thread last changed the
 * name field, so the test can require that the restore runs on the main thread.
 */
package com.qihoo.safe.connect.common;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.fragment.DevicesFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceSummaryDialogTest {
    @Test
    public void renamingAPcSavesTheNameOnTheServerAndAFailureRestoresTheOldName() throws Exception {
        AccountServer server = StandIns.start();
        try {
            FragmentActivity main = DevicesFragmentTest.signedIn(server);
            Dialog dialog = DevicesFragmentTest.open(main, "Work PC");
            EditText name = dialog.findViewById(R.id.summary_device_name_edit);

            // The first tap opens the name for editing and the second tap saves it, so each rename
            // needs a pair of taps around setText.
            DevicesFragmentTest.tap(dialog.findViewById(R.id.summary_edit_name_btn));
            name.setText("Study PC");
            DevicesFragmentTest.tap(dialog.findViewById(R.id.summary_edit_name_btn));
            // PC 100001 on the server and device "100001" in the app are the same PC, and both
            // must show the new name before the failure step starts.
            StandIns.waitFor("the new name on the server", () -> "Study PC".equals(server.getPc(100001).name));
            StandIns.waitFor("the new name in the app",
                    () -> "Study PC".equals(AppState.getInstance().deviceManager.getDevice("100001").getName()));

            server.stop(); // the next save fails
            // A one-element array lets the anonymous listener store a value the test reads
            // afterwards, because a captured local must be effectively final.
            Thread[] writer = new Thread[1];
            name.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change overwrites this value, so after the restore it holds the thread
                    // of the last change, which is the one that wrote the old name back.
                    writer[0] = Thread.currentThread();
                }

                public void afterTextChanged(Editable s) {
                }
            });
            DevicesFragmentTest.tap(dialog.findViewById(R.id.summary_edit_name_btn));
            name.setText("Den PC");
            DevicesFragmentTest.tap(dialog.findViewById(R.id.summary_edit_name_btn));
            String failed = main.getString(R.string.error_response_set_device_name);
            StandIns.waitFor("the failure", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
            StandIns.waitFor("the old name back", () -> "Study PC".equals(name.getText().toString()));
            // The old name must be written on the main looper's thread, because Android views may
            // be changed only on the UI thread.
            assertEquals(Looper.getMainLooper().getThread(), writer[0]);
            assertEquals("Study PC", AppState.getInstance().deviceManager.getDevice("100001").getName());
        } finally {
            // Stops the server even if an assertion fails before the earlier stop.
            server.stop();
        }
    }
}
