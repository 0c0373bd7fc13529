/*
 * Covers the PC update started from its dashboard tile: one test lets the update finish and sees
 * the device report the new version with the status back to STANDBY, and the other stops it with a
 * second tap and starts it again with a third.
 */
package com.qihoo.safe.connect.task;

import static org.junit.Assert.assertEquals;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.DeviceStatus.ActiveState;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.activity.DeviceDashboardActivity;
import com.qihoo.safe.connect.controller.ActionController.ActionType;
import com.qihoo.safe.connect.controller.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class PcSafeUpdateFuncTest {
    @Test
    public void updateBringsThePcToTheLatestVersion() throws Exception {
        AccountServer server = StandIns.start();
        try {
            // 500 ms of work lets the update run to its end within the waits.
            DeviceDashboardActivity dash = Dashboard.open(server, 500);
            DeviceInfo pc = AppState.getInstance().deviceManager.getDevice(Dashboard.UID);
            Dashboard.tap(Dashboard.tile(dash, ActionType.PCSAFE_UPDATE));
            StandIns.waitFor("the update", () -> pc.getActiveStatus(ActionType.PCSAFE_UPDATE) == ActiveState.DEVICE_ACTIVE_UPDATING);
            // The update counts as done once the device's getIp() value equals the new version
            // string; the status is read only after that.
            StandIns.waitFor("the new version", () -> "9.6.0.1020".equals(pc.getIp()));
            assertEquals(ActiveState.DEVICE_ACTIVE_STANDBY, pc.getActiveStatus(ActionType.PCSAFE_UPDATE));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aSecondTapStopsTheUpdate() throws Exception {
        AccountServer server = StandIns.start();
        try {
            // 60000 ms of work keeps the update running for the rest of the test, so only the tap
            // can end it.
            DeviceDashboardActivity dash = Dashboard.open(server, 60000);
            DeviceInfo pc = AppState.getInstance().deviceManager.getDevice(Dashboard.UID);
            Dashboard.tap(Dashboard.tile(dash, ActionType.PCSAFE_UPDATE));
            StandIns.waitFor("the update", () -> pc.getActiveStatus(ActionType.PCSAFE_UPDATE) == ActiveState.DEVICE_ACTIVE_UPDATING);
            // A second tap on the same tile while updating stops the update instead of starting
            // another.
            Dashboard.tap(Dashboard.tile(dash, ActionType.PCSAFE_UPDATE));
            // The stop is seen when PCSAFE_UPDATE leaves the device's active functions, not
            // through a status value.
            StandIns.waitFor("the stop", () -> !pc.getActiveFunctions().contains(ActionType.PCSAFE_UPDATE));
            // The PC is no longer updating: a new update starts.
            Dashboard.tap(Dashboard.tile(dash, ActionType.PCSAFE_UPDATE));
            // A third tap reaching UPDATING again shows the stop left nothing that would block a
            // new update.
            StandIns.waitFor("a new update", () -> pc.getActiveStatus(ActionType.PCSAFE_UPDATE) == ActiveState.DEVICE_ACTIVE_UPDATING);
        } finally {
            server.stop();
        }
    }
}
