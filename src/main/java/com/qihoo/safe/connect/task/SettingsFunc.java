/*
 * A group action that opens GroupSettingsActivity for one group, passing the group id as
 * EXTRA_GROUP_UID. The single-device path, executeCommand, does nothing, and dispatchCommand
 * handles only TRIGGER_COMMAND.
 */
package com.qihoo.safe.connect.task;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.GroupSettingsActivity;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.GroupManager;
import com.qihoo.safe.connect.controller.callback.StateCallback;

/**
 * Opens the settings screen of a group. Groups only; it keeps no per-device results.
 */
public class SettingsFunc extends BaseTaskFunc {

    public SettingsFunc() {
        super(ActionController.ActionType.SETTINGS);

        titleRes = R.string.ic_setting;
        buttonTextRes = R.string.menu_action_settings;
        featureId = "1";
        scope = TargetScope.GROUP;
    }

    @Override
    public void executeCommand(ActionController.ControlCommand command, DeviceInfo deviceInfo, Object... args) {
        // A single device has no settings screen.
    }

    /**
     * executeCallback is not used here; the screen is started straight from the given Activity.
     */
    @Override
    public void dispatchCommand(ActionController.ControlCommand command, GroupManager.GroupInfo groupInfo,
                                StateCallback executeCallback, Object... args) {
        // Other commands fall through the switch without effect.
        switch (command) {
            case TRIGGER_COMMAND:
                // Exactly one Activity argument is needed; anything else throws before any screen
                // is started.
                if (args.length != 1 || !(args[0] instanceof Activity)) {
                    throw new IllegalArgumentException();
                }
                Activity activity = (Activity) args[0];
                Intent intent = new Intent(activity, GroupSettingsActivity.class);
                intent.putExtra("EXTRA_GROUP_UID", groupInfo.getGid());
                activity.startActivity(intent);
                break;
        }
    }
}
