/*
 * Covers virus scans started from dashboard tiles. The quick scan test lets the scan find one
 * virus, cleans it with a second tap on the tile, and checks the clean result in the shared
 * VirusScanState, on the AccountServer's PC and as exactly one inbox message. The full scan test
 * sends STOP_COMMAND during scanning and then checks that queryStatus reports the scan as gone.
 */
package com.qihoo.safe.connect.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.DeviceStatus.ActiveState;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.activity.DeviceDashboardActivity;
import com.qihoo.safe.connect.controller.ActionController.ActionType;
import com.qihoo.safe.connect.controller.ActionController.ControlCommand;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qh.connect.adm.TsPayload.VirusScan.CleanResult;
import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class VirusScanFuncTest {
    @Test
    public void quickScanFindsThenCleansAVirus() throws Exception {
        AccountServer server = StandIns.start();
        try {
            // 3000 ms of work per PC step gives the quick scan time to move through scanning
            // before it reaches PENDING.
            DeviceDashboardActivity dash = Dashboard.open(server, 3000);
            DeviceInfo pc = AppState.getInstance().deviceManager.getDevice(Dashboard.UID);
            Dashboard.tap(Dashboard.tile(dash, ActionType.PCSAFE_QUICK_SCAN));
            // PENDING means the findings are in and wait for the clean, so the task result can be
            // read now.
            StandIns.waitFor("the scan", () -> pc.getActiveStatus(ActionType.PCSAFE_QUICK_SCAN) == ActiveState.DEVICE_ACTIVE_PENDING);
            VirusScanState state = (VirusScanState) AppState.getInstance().connectionController.getTaskResult(ActionType.PCSAFE_QUICK_SCAN, pc);
            // The scan reports 100 scanned entries and the first finding has id vr1.
            assertEquals(100, state.count);
            assertEquals("vr1", state.malwareItems.get(0).getId());

            // A second tap on the same tile while findings are pending starts the clean.
            Dashboard.tap(Dashboard.tile(dash, ActionType.PCSAFE_QUICK_SCAN));
            StandIns.waitFor("the clean result in the inbox", () -> AppState.getInstance().scanController.getMessages(Dashboard.UID)
                    .stream().anyMatch(m -> m.type == MessageManager.MessageType.QUICK_VIRUS_CLEAN_RESULT_MSG));
            // The clean flag is read from the same state object after the message arrives, since
            // the message is what the wait polls for.
            assertEquals(CleanResult.CleanFlag.RESULT_SUCCESS, state.cleanResultBuilder.getMalwares(0).getCleanFlag());
            // The PC's virus list on the server is empty after the clean.
            assertTrue(server.getPc(100001).viruses.isEmpty());
            // Exactly one clean result message is stored, so the clean is not recorded twice.
            assertEquals(1, AppState.getInstance().scanController.getMessages(Dashboard.UID).stream()
                    .filter(m -> m.type == MessageManager.MessageType.QUICK_VIRUS_CLEAN_RESULT_MSG).count());
        } finally {
            server.stop();
        }
    }

    @Test
    public void stopCancelsARunningFullScanOnThePc() throws Exception {
        AccountServer server = StandIns.start();
        try {
            // 4000 ms of work keeps the full scan in its scanning state long enough for the stop
            // to arrive.
            DeviceDashboardActivity dash = Dashboard.open(server, 4000);
            DeviceInfo pc = AppState.getInstance().deviceManager.getDevice(Dashboard.UID);
            Dashboard.tap(Dashboard.tile(dash, ActionType.PCSAFE_FULL_SCAN));
            StandIns.waitFor("the scan", () -> pc.getActiveStatus(ActionType.PCSAFE_FULL_SCAN) == ActiveState.DEVICE_ACTIVE_SCANNING);
            ResponseCallback.Result[] stopped = new ResponseCallback.Result[1];
            // STOP_COMMAND goes straight through the connection controller, and its result is
            // caught in a one-element array for the wait.
            AppState.getInstance().connectionController.executeAction(ActionType.PCSAFE_FULL_SCAN, ControlCommand.STOP_COMMAND, pc,
                    new ResponseCallback() {
                        public void onStart() {
                        }

                        public void onResult(Result result) {
                            stopped[0] = result;
                        }
                    });
            StandIns.waitFor("the cancel", () -> stopped[0] != null);
            assertEquals(1, stopped[0].code);
            VirusScanFunc scan = (VirusScanFunc) AppState.getInstance().connectionController.getAction(ActionType.PCSAFE_FULL_SCAN);
            // The status is forced to CONNECTING so that queryStatus has a state to correct; with
            // the scan stopped it answers 1 and resets the status to STANDBY.
            pc.putActiveStatus(ActionType.PCSAFE_FULL_SCAN, ActiveState.DEVICE_ACTIVE_CONNECTING);
            assertEquals(1, scan.queryStatus(pc, 0).code);
            assertEquals(ActiveState.DEVICE_ACTIVE_STANDBY, pc.getActiveStatus(ActionType.PCSAFE_FULL_SCAN));
        } finally {
            server.stop();
        }
    }
}
