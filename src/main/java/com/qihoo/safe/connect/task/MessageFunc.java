/*
 * Opens the message screen for one device or for a whole group instead of issuing a remote
 * command. Both paths record an analytics event through the push controller and start
 * MessageActivity for a result with request code 1. The device uid and the group id travel under
 * different extra keys.
 */
package com.qihoo.safe.connect.task;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.MessageActivity;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.GroupManager;
import com.qihoo.safe.connect.controller.callback.StateCallback;

public class MessageFunc extends BaseTaskFunc {

    public MessageFunc() {
        super(ActionController.ActionType.MESSAGE);

        // Title and button text resources returned by getTitleRes and getButtonTextRes.
        titleRes = R.string.ic_message;
        buttonTextRes = R.string.dashboard_message_btn_text;
        featureId = "1";
    }

    @Override
    public void executeCommand(ActionController.ControlCommand command, DeviceInfo deviceInfo, Object... args) {
        switch (command) {
            case TRIGGER_COMMAND:
                // TRIGGER_COMMAND needs exactly one argument, and it must be an Activity, or
                // IllegalArgumentException is thrown; other commands do nothing.
                if (args.length != 1 || !(args[0] instanceof Activity)) {
                    throw new IllegalArgumentException();
                }
                openDeviceMessage(deviceInfo, (Activity) args[0]);
                break;
        }
    }

    /**
     * Replaces the base fan-out: a group trigger opens one group screen rather than running
     * executeCommand per online device, and executeCallback is never called. The same one-Activity
     * argument rule applies.
     */
    @Override
    public void dispatchCommand(ActionController.ControlCommand command, GroupManager.GroupInfo groupInfo,
                                StateCallback executeCallback, Object... args) {
        switch (command) {
            case TRIGGER_COMMAND:
                if (args.length != 1 || !(args[0] instanceof Activity)) {
                    throw new IllegalArgumentException();
                }
                openGroupMessage(groupInfo, (Activity) args[0]);
                break;
        }
    }

    private void openGroupMessage(GroupManager.GroupInfo groupInfo, Activity activity) {
        AppState.getInstance().pushController.trackEvent(activity, "Group", "Message");
        Intent intent = new Intent(activity, MessageActivity.class);
        intent.putExtra("EXTRA_GROUP_UID", groupInfo.getGid());
        activity.startActivityForResult(intent, 1);
    }

    private void openDeviceMessage(DeviceInfo deviceInfo, Activity activity) {

        AppState.getInstance().pushController.trackEvent(activity, "Dashboard", "Message");

        Intent intent = new Intent(activity, MessageActivity.class);
        intent.putExtra("EXTRA_DEVICE_UID", deviceInfo.getUid());
        activity.startActivityForResult(intent, 1);
    }

}
