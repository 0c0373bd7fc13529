/*
 * Collects a group name and, on Done, creates the group in GroupManager, saves it, points each
 * chosen PC at it and closes with RESULT_OK. The uid list arrives as a string array and defaults
 * to empty, so without the extra an empty group is still created.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.GroupManager;
import com.qihoo.safe.connect.util.UiUtils;

/**
 * Last step of creating a group: the user names it, the group is created and saved, and the PCs
 * chosen in CreateGroupActivity ("extra_selected_devices") are saved as its members. Local only.
 */
public class EditGroupNameActivity extends Activity implements View.OnClickListener {
    private EditText nameEdit;
    private String[] selectedDevices = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getStringArray("extra_selected_devices") != null) {
            selectedDevices = extras.getStringArray("extra_selected_devices");
        }

        int padding = UiUtils.dp2px(this, 16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        nameEdit = new EditText(this);
        nameEdit.setSingleLine(true);
        nameEdit.setHint(R.string.name_text);
        root.addView(nameEdit);
        Button doneButton = new Button(this);
        doneButton.setText(R.string.done_text);
        doneButton.setOnClickListener(this);
        root.addView(doneButton);
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        String name = nameEdit.getText().toString().trim();
        // A blank or all-space name falls back to the default group name; for example "  " trims
        // to empty.
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.group_default_name);
        }
        GroupManager groups = AppState.getInstance().notificationController;
        String gid = groups.createGroup(name);
        // The new group is read back by the id that createGroup returned and then saved.
        groups.updateGroup(groups.getGroup(gid));
        // A device's group id is kept in its mac address field (GroupManager.getDevicesInGroup).
        for (String uid : selectedDevices) {
            DeviceInfo device = AppState.getInstance().deviceManager.getDevice(uid);
            // Uids that the device manager no longer knows are skipped without notice.
            if (device != null) {
                device.setMacAddress(gid);
                AppState.getInstance().deviceManager.updateDevice(device, false);
            }
        }
        AppState.getInstance().pushController.trackEvent(this, "Group", "Create");
        // RESULT_OK tells the caller that the group now exists.
        setResult(RESULT_OK);
        finish();
    }
}
