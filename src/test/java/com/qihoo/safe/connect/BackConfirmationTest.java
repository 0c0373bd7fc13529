/*
 * Exercises the back key while a PC is controlled: after signing in and launching, the test waits
 * for the owner's PC 100001 to come online, starts a full-check action on it and waits until the
 * connection controller counts an active control. Back must then show a CommonDialog without
 * finishing the activity, and its positive button must finish it.
 */
package com.qihoo.safe.connect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.safe.connect.common.CommonDialog;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class BackConfirmationTest {
    /** While a PC is under control, back asks first; OK closes the app. */
    @Test
    public void backAsksWhileAPcIsConnected() throws Exception {
        AccountServer server = StandIns.start();
        try {
            StandIns.signIn(server);
            Activity main = AppStart.launch();
            // Waits for the PC to exist and be online, since the device list arrives from the
            // server after launch.
            StandIns.waitFor("the owner's PC", () -> AppState.getInstance().deviceManager.getDevice("100001") != null
                    && AppState.getInstance().deviceManager.getDevice("100001").isOnline());
            DeviceInfo pc = AppState.getInstance().deviceManager.getDevice("100001");
            // The callbacks are left empty because the test judges the action only by
            // getTotalCount below; the Handler is bound to the main looper.
            AppState.getInstance().connectionController.executeAction(ActionController.ActionType.PCSAFE_FULL_CHECK,
                    ActionController.ControlCommand.CONTROL_START_COMMAND, pc, new Handler(Looper.getMainLooper()),
                    new ResponseCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(Result result) {
                        }
                    });
            StandIns.waitFor("the PC under control", () -> AppState.getInstance().connectionController.getTotalCount() > 0);

            main.onBackPressed();
            StandIns.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
            // Checked before the click so the finish is shown to come from the dialog's OK, not
            // from back itself.
            assertFalse(main.isFinishing());
            ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_dialog_positive_btn).performClick();
            assertTrue(main.isFinishing());
        } finally {
            server.stop();
        }
    }
}
