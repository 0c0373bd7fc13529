/*
 * Shows one PC's state and lets the user act on it. onCreate resolves the DeviceInfo from the uid
 * extra, builds the views and registers the handler as a listener for that device; onDestroy
 * unregisters it. Every redraw goes through refreshAll, which re-reads the shared DeviceInfo and
 * the task results instead of keeping copies. So the detail queries, the action callbacks and
 * device messages only ever need to ask for a redraw. Action progress and results reach the screen
 * as messages to the handler, not by touching views from the callback.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication.DialogHandler;
import com.qihoo.safe.connect.DeviceStatus.ActiveState;
import com.qihoo.safe.connect.ConnectApplication.MessageCallback;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.BootTimeCardView;
import com.qihoo.safe.connect.common.ConnectingProgressDialog;
import com.qihoo.safe.connect.common.DiskSizeView;
import com.qihoo.safe.connect.common.FinishCardItemLayout;
import com.qihoo.safe.connect.common.FunctionItemView.ItemClickListener;
import com.qihoo.safe.connect.controller.ActionController.ActionType;
import com.qihoo.safe.connect.controller.ActionController.ControlCommand;
import com.qihoo.safe.connect.controller.DeviceController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.DeviceManager.ListenerPriority;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.task.BaseControlFunc;
import com.qihoo.safe.connect.task.BaseTaskFunc.TaskType;
import com.qihoo.safe.connect.task.FullCheckState;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

/**
 * Dashboard of the PC named by EXTRA_DEVICE_UID: its main action and the actions its protocol
 * version offers, a pending full check's findings (a card per kind, opening ActionDetailActivity), its disks, boot times and security software version, each fetched again on
 * pull-to-refresh. Control actions start, stop or repair by the function's state; receivers poke
 * it with 28682 (state changed), 11 (reload) and 14 (refresh).
 */
public class DeviceDashboardActivity extends BaseDashboardActivity {
    private static final String TAG = "Connect.DeviceDashboardActivity";

    private DeviceInfo device;
    private LinearLayout findingsLayout;
    private LinearLayout diskLayout;
    private BootTimeCardView bootTimeCard;
    private TextView versionText;
    /**
     * Count of detail queries still unanswered: loadDetails sets it to 3, and each answer
     * decrements it on the UI thread.
     */
    private int pendingLoads = 0;
    /** Shown while the PC's user has not answered a control request; back on it cancels the request. */
    private ConnectingProgressDialog connectingDialog;

    /**
     * 1 and 2 show and hide the loading dialog (not during a pull-to-refresh), 11, 14, 28682 and 8
     * refresh, 28681 shows the waiting dialog until the answer (28682); the rest is left to
     * DialogHandler.
     */
    private DialogHandler handler = new DialogHandler(this, new MessageCallback() {
        @Override
        public boolean intercept(Message msg) {
            // The waiting dialog closes on any 28682, before the switch runs, so the state-changed
            // message that ActionCallback posts also closes it.
            if (msg.what == 28682 && connectingDialog != null) {
                connectingDialog.dismiss();
                connectingDialog = null;
            }
            // Returning true means the message is handled here; false hands it on to
            // DialogHandler's default handling.
            switch (msg.what) {
                case 1:
                    // During a pull-to-refresh the loading dialog is swallowed, because the swipe
                    // spinner already shows progress.
                    return isManualRefreshing();
                case 8:
                case 11:
                case 14:
                case 28682:
                    refreshAll();
                    // Each of these redraws; 8 is then still passed on to DialogHandler (false),
                    // while 11, 14 and 28682 are consumed.
                    return msg.what != 8;
                case 28681:
                    // At most one waiting dialog exists, and none is opened on a finishing
                    // activity; msg.obj becomes its title. The message is consumed even when no
                    // dialog is opened.
                    if (msg.obj instanceof String && connectingDialog == null && !isFinishing()) {
                        connectingDialog = new ConnectingProgressDialog(DeviceDashboardActivity.this, device);
                        connectingDialog.setCallback(new ActionCallback());
                        connectingDialog.show();
                        connectingDialog.setTitleText((String) msg.obj);
                    }
                    return true;
                default:
                    return false;
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, or with a uid the manager does not know, device stays null and the
            // title bar gets an empty name.
            device = AppState.getInstance().deviceManager.getDevice(extras.getString("EXTRA_DEVICE_UID"));
        }
        // If the title bar cannot be set up, the screen closes with a toast before any view is
        // built or any listener is registered.
        if (!UiUtils.setupDeviceTitleBar(this, device != null ? device.getName() : "", device)) {
            Toast.makeText(this, getString(R.string.device_info_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initViews();
        // Registered at CRITICAL priority under this device's uid with this activity as the key;
        // onDestroy unregisters with the same pair.
        AppState.getInstance().deviceManager.registerListener(device.getUid(), this, handler, ListenerPriority.CRITICAL);
        // The three detail queries start once here; later returns to the screen only redraw from
        // the data already held.
        loadDetails();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (device != null) {
            // Redraws each time the screen comes back, for example after ActionDetailActivity, so
            // the findings and tiles match the device.
            refreshAll();
        }
        // Page tracking here is paired with reportSession in onPause.
        AppState.getInstance().pushController.trackPage(this, "Screen_Dashboard");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (device != null) {
            AppState.getInstance().deviceManager.unregisterListener(device.getUid(), this);
        }
        // Closes a loading dialog that is still shown, and the waiting dialog, so neither outlives
        // the activity.
        handler.dismissProgress();
        if (connectingDialog != null) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // The swipe spinner is stopped either by the last query's answer or by loadDetails'
        // offline/no-token shortcut.
        loadDetails();
    }

    private void initViews() {
        // From top to bottom: findings cards, disk rows, boot-time card and version line, all in
        // one ScrollView inside the swipe layout.
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = UiUtils.dp2px(this, 8);
        content.setPadding(padding, padding, padding, padding);
        scroll.addView(content);

        findingsLayout = new LinearLayout(this);
        findingsLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(findingsLayout);
        diskLayout = new LinearLayout(this);
        diskLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(diskLayout);
        // The card finds its chart and labels when inflated from its layout.
        bootTimeCard = (BootTimeCardView) getLayoutInflater().inflate(R.layout.dashboard_boot_time_card, content, false);
        content.addView(bootTimeCard);
        versionText = new TextView(this);
        versionText.setPadding(padding, padding, padding, padding);
        content.addView(versionText);
        getSwipeRefreshLayout().addView(scroll);

        // The tiles are built for the device resolved in onCreate, so initViews has to run after
        // device is set.
        createBuilder().setItemClickListener(new DeviceActionListener())
                .setFunctions(AppState.getInstance().connectionController.getDefaultActionFor(device),
                        AppState.getInstance().connectionController.getActionsForDevice(device))
                .setContentView(scroll).build();
    }

    /**
     * Disks, boot times and version are asked for one after another's start; the pull-to-refresh
     * spinner stops when the last answer is in.
     */
    private void loadDetails() {
        // Without a user token, or with the PC offline, nothing is queried: the screen is drawn
        // from cached data and the spinner stops at once.
        if (AppState.getInstance().mainController.getUserToken() == null || !device.isOnline()) {
            refreshAll();
            finishManualRefresh();
            return;
        }
        // One for each query below, set before any of them starts.
        pendingLoads = 3;
        // One callback serves all three queries. The redraw and the countdown are moved to the UI
        // thread, so pendingLoads is only changed there.
        ResponseCallback done = new ResponseCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Result result) {
                Logger.debug(TAG, "detail loaded: " + result.code);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAll();
                        // Each answer redraws and counts down, success or not. For example 3, then
                        // 2, then 1, then 0: the third answer stops the spinner.
                        if (--pendingLoads <= 0) {
                            finishManualRefresh();
                        }
                    }
                });
            }
        };
        AppState.getInstance().deviceManager.queryDeviceDiskSpace(device, done);
        AppState.getInstance().deviceManager.queryDeviceBootTimes(device, done);
        AppState.getInstance().deviceManager.queryProductionInfo(device, done);
    }

    private void refreshAll() {
        // Does nothing once the activity is finishing or when no device was resolved, so late
        // callbacks and messages are ignored.
        if (isFinishing() || device == null) {
            return;
        }
        // The tiles re-derive their state from the shared DeviceInfo; then the main button and the
        // list adapter are redrawn.
        mainFunction.updateFromDevice(device);
        for (DeviceController f : functionItems) {
            f.updateFromDevice(device);
        }
        refreshMainButton();
        notifyAdapterChanged();

        // The cards are rebuilt from scratch each time, so repeated redraws never stack them.
        findingsLayout.removeAllViews();
        FullCheckState found = (FullCheckState) AppState.getInstance().connectionController.getTaskResult(ActionType.PCSAFE_FULL_CHECK, device);
        // Findings appear only while a full-check result exists and the device still reports that
        // check as pending.
        if (found != null && device.getActiveStatus(ActionType.PCSAFE_FULL_CHECK) == ActiveState.DEVICE_ACTIVE_PENDING) {
            addFinding(TaskType.SPEEDUP_TASK, R.string.device_action_speedup_topic, found.speedupItems, R.string.items_text);
            addFinding(TaskType.SCAN_VIRUS_TASK, R.string.device_action_virus_topic, found.malwareItems, R.string.threat_text);
            addFinding(TaskType.TRASH_TASK, R.string.device_action_clean_up_topic, found.trashItems, R.string.items_text);
        }

        diskLayout.removeAllViews();
        if (device.getDisks() != null) {
            for (DeviceInfo.DiskInfo disk : device.getDisks()) {
                DiskSizeView view = new DiskSizeView(this);
                view.setDiskSize(disk);
                diskLayout.addView(view);
            }
        }
        // The boot card reads its values from device. The version line shows ip followed by the
        // version in brackets, e.g. "a (b)", and stays empty whenever ip is null.
        bootTimeCard.applyDeviceInfo(device);
        // queryProductionInfo keeps the security software version in ip and its date in version.
        versionText.setText(device.getIp() == null ? "" : device.getIp()
                + (device.getVersion() == null ? "" : " (" + device.getVersion() + ")"));
    }

    /** A card of a pending full check's findings of one kind; a tap opens them for choosing. */
    private void addFinding(final TaskType type, int titleRes, List<?> items, int unitRes) {
        // A null or empty list adds no card.
        if (items == null || items.isEmpty()) {
            return;
        }
        FinishCardItemLayout card = new FinishCardItemLayout(this);
        card.setTitle(getString(titleRes));
        // The count is the list size: three malware items show "3" with the threat unit.
        card.setCount(String.valueOf(items.size()));
        card.setUnit(getString(unitRes));
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen gets the uid and the kind as the TaskType ordinal, so it
                // depends on the enum's order. When it returns, onResume redraws.
                startActivityForResult(new Intent(DeviceDashboardActivity.this, ActionDetailActivity.class)
                        .putExtra("EXTRA_DEVICE_UID", device.getUid()).putExtra("EXTRA_ITEM_TYPE", type.ordinal()), 0);
            }
        });
        findingsLayout.addView(card);
    }

    /**
     * Runs the tapped function on this PC; a control function is started, stopped or repaired
     * by the PC's current state for it.
     */
    private class DeviceActionListener implements ItemClickListener {
        @Override
        public void onItemClick(View v, DeviceController controller) {
            // Actions need a signed-in account that is not in demo mode; otherwise the tap only
            // shows a toast.
            if (AppState.getInstance().mainController.getUserInfo() == null
                    || AppState.getInstance().mainController.isDemoMode()) {
                showToast(getString(R.string.warning_remind_login));
                return;
            }
            // While isAutoScan() is true, the tap only shows the in-action warning.
            if (controller.isAutoScan()) {
                showToast(getString(R.string.in_action_warning));
                return;
            }
            ActionType type = controller.getDeviceStore().getCategory();
            ResponseCallback callback = new ActionCallback();
            // MESSAGE is triggered with this activity as the target and without the progress
            // callback.
            if (type == ActionType.MESSAGE) {
                AppState.getInstance().connectionController.executeAction(type, ControlCommand.TRIGGER_COMMAND, device, DeviceDashboardActivity.this);
            } else if (type == ActionType.PCSAFE_UPDATE) {
                // The update toggles: stop while the device reports UPDATING, trigger otherwise.
                AppState.getInstance().connectionController.executeAction(type,
                        device.getActiveStatus(type) != ActiveState.DEVICE_ACTIVE_UPDATING ? ControlCommand.TRIGGER_COMMAND : ControlCommand.STOP_COMMAND,
                        device, callback);
            } else if (controller.getDeviceStore() instanceof BaseControlFunc) {
                // The PC's own state decides, not the tile's last refresh.
                controller.updateFromDevice(device);
                // SCANNING cancels and PENDING repairs; any other state starts, but only after the
                // offline check.
                switch (controller.getState()) {
                    case SCANNING:
                        AppState.getInstance().connectionController.executeAction(type, ControlCommand.CANCEL_CONTROL_COMMAND, device, callback);
                        break;
                    case PENDING:
                        AppState.getInstance().connectionController.executeAction(type, ControlCommand.REPAIR_COMMAND, device, callback);
                        break;
                    default:
                        // A start needs the PC online and its status other than 16384. Otherwise a
                        // toast is shown and the early return skips the redraw.
                        if (!device.isOnline() || device.getStatus() == 16384) {
                            showToast(getString(R.string.offline_warning_text));
                            return;
                        }
                        // Only the start command also receives the handler.
                        AppState.getInstance().connectionController.executeAction(type, ControlCommand.CONTROL_START_COMMAND, device, handler, callback);
                        break;
                }
            }
            // Redraws at once after the command is sent. ActionCallback's result later redraws
            // again through 28682.
            refreshAll();
        }
    }

    /**
     * Turns an action's progress into handler messages. The start shows the loading dialog. A
     * result hides it and posts 28682 to close the waiting dialog and redraw. If the code is not
     * 1, the result's message is also toasted; a failure without a message stays silent.
     */
    private class ActionCallback extends ResponseCallback {
        @Override
        public void onStart() {
            handler.sendMessage(handler.obtainMessage(DialogHandler.START_PROGRESS_MSG));
        }

        @Override
        public void onResult(Result result) {
            handler.sendMessage(handler.obtainMessage(DialogHandler.STOP_PROGRESS_MSG));
            handler.sendMessage(handler.obtainMessage(28682));
            if (result.code != 1 && result.message != null) {
                Message msg = handler.obtainMessage(DialogHandler.TOAST_MSG);
                msg.obj = result.message;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Toasts go through the handler's TOAST_MSG, like ActionCallback's, so DialogHandler shows
     * them.
     */
    private void showToast(String text) {
        Message msg = handler.obtainMessage(DialogHandler.TOAST_MSG);
        msg.obj = text;
        handler.sendMessage(msg);
    }
}
