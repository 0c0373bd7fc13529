/*
 * Shows the details of a device that is waiting for approval and lets the user accept or reject
 * it. onCreate fills the layout from the DeviceInfo given to the constructor. The accept and
 * remove buttons are handled in onTouch: a release inside a button calls the shared device manager
 * from AppState and then dismisses the dialog.
 */
package com.qihoo.safe.connect.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.DeviceManager;
import com.qihoo.safe.connect.util.UiUtils;

public class PendingDeviceDialog extends Dialog implements View.OnTouchListener {
    private Context context;
    private DeviceInfo device;

    public PendingDeviceDialog(Context context, DeviceInfo device) {
        super(context);

        this.context = context;
        this.device = device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_info_pending_summary_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView nameView = findViewById(R.id.pending_summary_device_name);
        // The device must not be null, because its fields are read directly when the dialog is
        // created.
        nameView.setText(device.getName());

        View detailLayout = findViewById(R.id.device_detail_info_layout);

        // The four detail rows are filled, by view id as they stand, with the alias, display name,
        // serial number and vendor, in that order.
        TextView productName = detailLayout.findViewById(R.id.summary_os);
        productName.setText(device.getAlias());

        TextView productId = detailLayout.findViewById(R.id.summary_processor);
        productId.setText(device.getDisplayName());

        TextView serialNumber = detailLayout.findViewById(R.id.summary_memory);
        serialNumber.setText(device.getSerialNumber());

        TextView vendor = detailLayout.findViewById(R.id.summary_storage);
        vendor.setText(device.getVendor());

        TextView accountView = findViewById(R.id.pending_summary_account);
        // The model line is hidden when the model is null or empty, so no blank row is left.
        if (device.getModel() != null && !device.getModel().isEmpty()) {
            accountView.setText(device.getModel());
        } else {
            accountView.setVisibility(View.GONE);
        }

        TextView acceptBtn = findViewById(R.id.pending_summary_accept_btn);
        acceptBtn.setOnTouchListener(this);

        TextView removeBtn = findViewById(R.id.pending_summary_remove_btn);
        removeBtn.setOnTouchListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true on DOWN keeps the gesture coming. UP inside the button performs the
        // action, then falls through to restore opacity.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.6f);
                v.setBackgroundColor(0x08000000);
                return true;
            case MotionEvent.ACTION_UP:
                if (UiUtils.isInside(v, event)) {
                    handleButtonClick(v);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                return true;
        }
        return false;
    }

    private void handleButtonClick(View v) {
        // Resets the background tint applied on ACTION_DOWN before acting on the click.
        v.setBackgroundColor(Color.WHITE);

        switch (v.getId()) {
            // Rejecting first marks the device offline and then removes it with REJECT as the
            // reason. The dialog closes only after the manager call returns.
            case R.id.pending_summary_remove_btn:
                device.setOnline(false);
                AppState.getInstance().deviceManager.removeDevice(device, true, DeviceManager.RemoveReason.REJECT);
                dismiss();
                break;
            // Accepting hands the device to the manager and then closes the dialog.
            case R.id.pending_summary_accept_btn:
                AppState.getInstance().deviceManager.acceptDevice(device);
                dismiss();
                break;
        }
    }
}
