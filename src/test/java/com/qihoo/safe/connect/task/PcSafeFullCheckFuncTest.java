/*
 * Covers the PC full check driven from the device dashboard: a tap on the main button scans, the
 * findings are trimmed in ActionDetailActivity, a second tap repairs, and a third tap releases the
 * PC. The other two tests cancel the task, once by pressing back on the waiting dialog while the
 * PC leaves the control request unanswered, and once by sending STOP_COMMAND during a scan. Each
 * test reads the shared FullCheckState, the device's active status and the AccountServer's PC
 * record to see where the task stands.
 */
package com.qihoo.safe.connect.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.DeviceStatus.ActiveState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.activity.ActionDetailActivity;
import com.qihoo.safe.connect.activity.DeviceDashboardActivity;
import com.qihoo.safe.connect.common.ConnectingProgressDialog;
import com.qihoo.safe.connect.common.FinishCardItemLayout;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.ActionController.ActionType;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import qh.connect.adm.TsPayload.Examination.CleanResult;
import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class PcSafeFullCheckFuncTest {
    @Test
    public void fullCheckFindsThenRepairsTheChosenItems() throws Exception {
        AccountServer server = StandIns.start();
        try {
            // With 300 ms of work per step on the PC, the scan and the repair finish within the
            // waits.
            DeviceDashboardActivity dash = Dashboard.open(server, 300);
            DeviceInfo pc = AppState.getInstance().deviceManager.getDevice(Dashboard.UID);
            Dashboard.tap(dash.findViewById(R.id.base_dashboard_main_btn));
            // The status turns PENDING once the findings are in, and only then are they read from
            // the task result.
            StandIns.waitFor("the scan", () -> pc.getActiveStatus(ActionType.PCSAFE_FULL_CHECK) == ActiveState.DEVICE_ACTIVE_PENDING);
            // The same state object is read again after the repair, so the later checks see the
            // fields the task fills in on it.
            FullCheckState state = (FullCheckState) AppState.getInstance().connectionController.getTaskResult(ActionType.PCSAFE_FULL_CHECK, pc);
            assertEquals(2, state.speedupItems.size());
            assertEquals(1, state.malwareItems.size());
            assertEquals(2, state.trashItems.size());

            // The person opens the speed-up findings' card and leaves the second start-up item out.
            card(dash.getWindow().getDecorView(), dash.getString(R.string.device_action_speedup_topic)).performClick();
            // The card starts ActionDetailActivity for a result; Robolectric only records that
            // intent, so the test builds the activity from it.
            Intent choose = shadowOf(dash).getNextStartedActivityForResult().intent;
            ActionDetailActivity detail = Robolectric.buildActivity(ActionDetailActivity.class, choose).setup().get();
            ListView list = detail.findViewById(R.id.action_item_list);
            // Clicking position 1 (with id 1) unchecks the second speed-up item; pressing done
            // hands the choice back to the task.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            detail.findViewById(R.id.action_item_selected_done_btn).performClick();

            // The second tap on the main button starts the repair of the chosen items.
            Dashboard.tap(dash.findViewById(R.id.base_dashboard_main_btn));
            StandIns.waitFor("the clean result", () -> state.taskType == BaseTaskFunc.TaskType.FINISH_TASK);
            CleanResult cleaned = state.cleanResultBuilder.build();
            // The first speed-up item was kept and is cleaned, while the unchecked second one is
            // reported as ignored.
            assertEquals(CleanResult.CleanFlag.CLEANED, cleaned.getSpeedups(0).getCleanFlag());
            assertEquals(CleanResult.CleanFlag.IGNORED, cleaned.getSpeedups(1).getCleanFlag());
            // The two amounts add up to 1170, and shifting left by 20 multiplies by 2^20, so the
            // trash size is 1,226,833,920 bytes.
            assertEquals((850L + 320) << 20, cleaned.getTrashes().getSize());
            // With the first start-up item cleaned, the PC's list now begins with sp2, the item
            // that was left out.
            assertEquals("sp2", server.getPc(100001).speedups.get(0).getID());
            // The receiver marks the task finished before it stores the inbox message.
            StandIns.waitFor("the clean result message", () -> AppState.getInstance().scanController.getMessages(Dashboard.UID).stream()
                    .filter(m -> m.type == MessageManager.MessageType.CLEAN_RESULT_MSG).count() == 1);

            // A last tap gives the PC back.
            Dashboard.tap(dash.findViewById(R.id.base_dashboard_main_btn));
            // After the release the controller no longer holds a task result for the full check on
            // this PC.
            StandIns.waitFor("the release", () -> AppState.getInstance().connectionController.getTaskResult(ActionType.PCSAFE_FULL_CHECK, pc) == null);
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first search of the view tree for the first FinishCardItemLayout whose title text
     * equals the given title, or null if there is none.
     */
    private static View card(View v, String title) {
        if (v instanceof FinishCardItemLayout && title.equals(((TextView) v.findViewById(R.id.finish_item_title)).getText().toString())) {
            return v;
        }
        // The loop condition also checks for ViewGroup, so a leaf view ends the loop at once and
        // yields null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = card(((ViewGroup) v).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void backOnTheWaitingDialogCancelsAnUnansweredControlRequest() throws Exception {
        AccountServer server = StandIns.start();
        try {
            // With the answer set to "ignore", the PC never answers the control request, so the
            // waiting dialog stays open.
            server.getPc(100001).controlAnswer = "ignore";
            DeviceDashboardActivity dash = Dashboard.open(server, 300);
            DeviceInfo pc = AppState.getInstance().deviceManager.getDevice(Dashboard.UID);
            Dashboard.tap(dash.findViewById(R.id.base_dashboard_main_btn));
            StandIns.waitFor("the waiting dialog", () -> ShadowDialog.getLatestDialog() instanceof ConnectingProgressDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            ConnectingProgressDialog waiting = (ConnectingProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals(dash.getString(R.string.progress_waiting_text),
                    ((TextView) waiting.findViewById(R.id.connecting_title)).getText().toString());

            // The request has reached the PC, so the cancel below has something to withdraw.
            assertTrue(server.getPc(100001).isControlAsked());

            waiting.onBackPressed();
            // Back must both close the dialog and withdraw the request on the PC; both are polled
            // in one condition.
            StandIns.waitFor("the cancel", () -> !waiting.isShowing() && !server.getPc(100001).isControlAsked());
            assertNull(AppState.getInstance().connectionController.getTaskResult(ActionType.PCSAFE_FULL_CHECK, pc));
            // The cancel leaves no task result behind and puts the status back to STANDBY rather
            // than a pending state.
            assertEquals(ActiveState.DEVICE_ACTIVE_STANDBY, pc.getActiveStatus(ActionType.PCSAFE_FULL_CHECK));
        } finally {
            server.stop();
        }
    }

    @Test
    public void stopCancelsARunningCheckOnThePc() throws Exception {
        AccountServer server = StandIns.start();
        try {
            // 3000 ms of work keeps the check in its scanning state long enough for the stop to
            // arrive mid-scan.
            DeviceDashboardActivity dash = Dashboard.open(server, 3000);
            DeviceInfo pc = AppState.getInstance().deviceManager.getDevice(Dashboard.UID);
            Dashboard.tap(dash.findViewById(R.id.base_dashboard_main_btn));
            StandIns.waitFor("the scan", () -> pc.getActiveStatus(ActionType.PCSAFE_FULL_CHECK) == ActiveState.DEVICE_ACTIVE_SCANNING);
            ResponseCallback.Result[] stopped = new ResponseCallback.Result[1];
            // STOP_COMMAND is sent straight through the connection controller, and its result is
            // caught in a one-element array for the wait.
            AppState.getInstance().connectionController.executeAction(ActionType.PCSAFE_FULL_CHECK, ActionController.ControlCommand.STOP_COMMAND,
                    pc, new ResponseCallback() {
                        public void onStart() {
                        }

                        public void onResult(Result result) {
                            stopped[0] = result;
                        }
                    });
            StandIns.waitFor("the cancel", () -> stopped[0] != null);
            // Result code 1 is the answer to the stop in this case, and the task result is gone
            // afterwards.
            assertEquals(1, stopped[0].code);
            assertNull(AppState.getInstance().connectionController.getTaskResult(ActionType.PCSAFE_FULL_CHECK, pc));
            PcSafeFullCheckFunc check = (PcSafeFullCheckFunc) AppState.getInstance().connectionController.getAction(ActionType.PCSAFE_FULL_CHECK);
            // The status is forced to CONNECTING so that queryStatus has a state to correct; with
            // the check stopped it answers 1 and resets the status to STANDBY.
            pc.putActiveStatus(ActionType.PCSAFE_FULL_CHECK, ActiveState.DEVICE_ACTIVE_CONNECTING);
            assertEquals(1, check.queryStatus(pc, 0).code);
            assertEquals(ActiveState.DEVICE_ACTIVE_STANDBY, pc.getActiveStatus(ActionType.PCSAFE_FULL_CHECK));
        } finally {
            server.stop();
        }
    }
}
