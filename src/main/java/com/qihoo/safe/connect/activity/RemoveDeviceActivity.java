/*
 * Lets the user tick devices from the device manager's list and remove them in one step. initViews
 * fills a DeviceListAdapter in selection mode and starts the remove button disabled. onItemClick
 * toggles a row's checked state, asking for confirmation first when the connection controller has
 * a result for that device, and keeps selectedCount in step so updateRemoveButton can enable the
 * button and show the count. Pressing the button gathers the checked device rows, hands them to
 * removeDevices and closes the screen. removeDevices does nothing without a user token, and only
 * shows a network-error toast when the app state is not initialized.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.CommonDialog;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.DeviceListAdapter;
import com.qihoo.safe.connect.controller.DeviceManager;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class RemoveDeviceActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView lNone;
    private DeviceListAdapter adapter;
    private TextView tvRemove;

    /**
     * Number of rows currently checked. Every toggle in onItemClick increments or decrements it,
     * and updateRemoveButton reads it, so the two must change together.
     */
    private int selectedCount = 0;
    /**
     * Time of the last accepted item click, in milliseconds. Clicks arriving within 300 ms of it
     * are dropped.
     */
    private long lastClickTime = 0;
    private UiUtils.TouchFeedback touchListener = new UiUtils.TouchFeedback();
    /**
     * Dialog handler shared with the list adapter and used for the network-error toast. Its
     * callback returns false for every message it is offered.
     */
    private ConnectApplication.DialogHandler handler = new ConnectApplication.DialogHandler(this, new ConnectApplication.MessageCallback() {
        @Override
        public boolean intercept(Message msg) {
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and the title layout
        // set after it. UiUtils.setupTitleBar then fills that title bar.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_remove_device);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);
        UiUtils.setupTitleBar(this, getString(R.string.remove_devices_title), null, 0, true);
        initViews();
    }

    private void initViews() {
        lNone = (ListView) findViewById(R.id.remove_device_list);
        // buildDeviceListItems(true) supplies the rows. Selection mode lets the adapter track a
        // checked state for each row.
        adapter = new DeviceListAdapter(this, handler, AppState.getInstance().deviceManager.buildDeviceListItems(true));
        adapter.setSelectionMode(true);
        // Footer height is the sum of the remove button dimension and the activity vertical
        // margin.
        adapter.setFooterHeight(getResources().getDimensionPixelOffset(R.dimen.edit_group_remove_btn) +
                getResources().getDimensionPixelOffset(R.dimen.main_activity_vertical_margin));
        lNone.setAdapter(adapter);
        lNone.setOnItemClickListener(this);

        tvRemove = (TextView) findViewById(R.id.remove_device_remove_btn);
        tvRemove.setOnTouchListener(touchListener);
        tvRemove.setOnClickListener(this);
        // The button starts disabled and selectedCount is reset to 0, matching an empty selection.
        // updateRemoveButton takes over from the first toggle.
        UiUtils.disableButton(tvRemove, R.drawable.radius_rectangle_disable_btn);
        selectedCount = 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        Calendar calendar = Calendar.getInstance();
        // 做一个短时间屏蔽，防止快速点击多次
        long current = calendar.getTimeInMillis();
        // Example: a click at 1000 ms after one accepted at 800 ms is dropped (200 < 300), and
        // lastClickTime stays at 800. A click at 1100 ms is then accepted.
        if (current - lastClickTime >= 300) {
            lastClickTime = current;
        } else {
            return;
        }

        final DeviceListAdapter.ListItem item = adapter.getItem(position);
        DeviceInfo info = item.device;
        // Rows without a device or without a uid are ignored and can never be checked.
        if (info != null && info.getUid() != null) {
            // Checking a device that the connection controller has a result for needs
            // confirmation. Unchecking it, or toggling any other device, happens at once.
            if (AppState.getInstance().connectionController.hasResult(info) && !adapter.isItemChecked(position)) {
                final CommonDialog dialog = new CommonDialog(this);
                dialog.setTitle((String) null).setContent(getString(R.string.warning_remove_controlled_device))
                        .setPositiveText(getString(R.string.ok_text)).setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The toggle runs only on the positive button, so cancelling leaves the
                        // row unchecked and selectedCount unchanged.
                        adapter.setItemChecked(position, !adapter.isItemChecked(position));
                        if (adapter.isItemChecked(position)) {
                            selectedCount++;
                        } else {
                            selectedCount--;
                        }
                        updateRemoveButton();
                        dialog.dismiss();
                    }
                }).setNegativeText(getString(R.string.cancel_text)).setNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                adapter.setItemChecked(position, !adapter.isItemChecked(position));
                if (adapter.isItemChecked(position)) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }
                updateRemoveButton();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remove_device_remove_btn:
                // Collects checked rows whose type is 1. The extra braces only form a nested
                // block.
                ArrayList<DeviceInfo> listDevices = new ArrayList<DeviceInfo>(); {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        DeviceListAdapter.ListItem item = adapter.getItem(i);
                        if (item.type == 1 && item.checked) {
                            listDevices.add(item.device);
                        }
                    }
                }
                removeDevices(listDevices);
                // The screen closes right after removeDevices returns. This also happens when
                // nothing was removed because there was no token or the app state was not
                // initialized.
                finish();
                break;
            default:
                break;
        }
    }

    private void updateRemoveButton() {
        if (selectedCount > 0) {
            UiUtils.enableButton(tvRemove, R.drawable.radius_rectangle_red_btn);
            StringBuilder sb = new StringBuilder(getString(R.string.remove_text)).append(" (")
                    .append(String.valueOf(selectedCount)).append(")");
            tvRemove.setText(sb.toString());
            tvRemove.setTextColor(ContextCompat.getColor(RemoveDeviceActivity.this, R.color.colorDeepRed));
        } else {
            UiUtils.disableButton(tvRemove, R.drawable.radius_rectangle_disable_btn);
            tvRemove.setText(R.string.remove_text);
            tvRemove.setTextColor(ContextCompat.getColor(RemoveDeviceActivity.this, R.color.colorDefaultBackground));
        }
    }

    private void removeDevices(ArrayList<DeviceInfo> listRemoveDevices) {
        // Without a user token nothing is removed and no message is shown.
        if (AppState.getInstance().mainController.getUserToken() != null) {
            if (! AppState.getInstance().initialized) {
                Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                msg.obj = getString(R.string.error_response_network);
                handler.sendMessage(msg);
                return;
            }

            for (final DeviceInfo info : listRemoveDevices) {
                // A device with a connection result is first set to not controlled by its uid, and
                // only then removed from the device manager.
                if (AppState.getInstance().connectionController.hasResult(info)) {
                    AppState.getInstance().connectionController.setControlled(info.getUid(), false);
                }
                AppState.getInstance().deviceManager.removeDevice(info, true, DeviceManager.RemoveReason.REMOVE);
            }

            // After all removals, message 24580 is posted to the shared UI handler, followed by
            // message 24581 with arg1 set to 1.
            Message msg = AppState.getInstance().uiHandler.obtainMessage(24580);
            AppState.getInstance().uiHandler.sendMessage(msg);
            Message dMsg = AppState.getInstance().uiHandler.obtainMessage(24581);
            dMsg.arg1 = 1;
            AppState.getInstance().uiHandler.sendMessage(dMsg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking on resume is paired with reportSession on pause.
        AppState.getInstance().pushController.trackPage(this, "Screen_Remove_Device");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }
}
