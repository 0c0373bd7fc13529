/*
 * Opens a dashboard for the device or group row tapped in a list, and consumes long presses. Taps
 * closer than 300 ms to the last accepted one are dropped. An accepted tap reads the row's item
 * from the adapter, checks that the device or group is still known to the app state, logs a
 * tracking event and starts the matching activity. When the lookup fails and a handler was
 * supplied, a toast message is posted to that handler instead.
 */
package com.qihoo.safe.connect.controller.listener;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.DeviceDashboardActivity;
import com.qihoo.safe.connect.activity.GroupDashboardActivity;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.util.Logger;

import java.util.Calendar;

public class ManageItemClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private Activity activity = null;
    private Handler handler = null;

    /**
     * Time in milliseconds of the last accepted tap; it starts at 0, so the first tap always
     * passes.
     */
    private long lastClickTime;

    public ManageItemClickListener(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Debounce: with a tap accepted at 1000 ms, a tap at 1200 ms (gap 200) is ignored and
        // leaves lastClickTime alone, while one at 1300 ms is accepted.
        if (currentTime - lastClickTime >= 300) {
            lastClickTime = currentTime;

            // Every adapter item is expected to be a DeviceItem; itemType picks the target screen
            // and uid is the key for the lookup.
            MessageManager.DeviceItem item = (MessageManager.DeviceItem) parent.getAdapter().getItem(position);

            Intent intent = null;
            switch (item.itemType) {
                case NORMAL_TYPE:
                    intent = new Intent(activity.getApplicationContext(), DeviceDashboardActivity.class);
                    if (AppState.getInstance().deviceManager.getDevice(item.uid) != null) {
                        AppState.getInstance().pushController.trackEvent(parent.getContext(), "ManageList", "Click");
                        intent.putExtra("EXTRA_DEVICE_UID", item.uid);
                        // Started for a result with request code 5, so the outcome comes back to
                        // the hosting activity's onActivityResult.
                        activity.startActivityForResult(intent, 5);
                    } else {
                        // Without a handler, a missing device gives no feedback and no log entry.
                        if (handler != null) {
                            Message toastMsg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                            toastMsg.obj = activity.getString(R.string.device_info_not_found);
                            handler.sendMessage(toastMsg);

                            Logger.w("Connect.ManageItemClickListener", "onItemClick(), warning toast: " + toastMsg.obj);
                        }
                    }
                    break;
                case GROUP_TYPE:
                    intent = new Intent(activity.getApplicationContext(), GroupDashboardActivity.class);
                    if (AppState.getInstance().notificationController.getGroup(item.uid) != null) {
                        AppState.getInstance().pushController.trackEvent(parent.getContext(), "ManageList", "Group_Click");
                        intent.putExtra("EXTRA_GROUP_UID", item.uid);
                        // Group dashboards are started without expecting a result.
                        activity.startActivity(intent);
                    } else {
                        if (handler != null) {
                            Message toastMsg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                            toastMsg.obj = activity.getString(R.string.group_info_not_found);
                            handler.sendMessage(toastMsg);

                            Logger.w("Connect.ManageItemClickListener", "onItemClick(), warning toast: " + toastMsg.obj);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);
        }

        // Returning true reports the long press as consumed for every row.
        return true;
    }

}
