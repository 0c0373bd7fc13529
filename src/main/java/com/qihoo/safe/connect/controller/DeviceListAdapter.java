/*
 * Renders the device list from ListItem rows of three types: 0 is a section header, 2 is a blank
 * footer whose height is set through setFooterHeight, and 1 is a device. A device that is not
 * online gets a waiting row with accept and ignore buttons. Their touch listener calls the device
 * manager, records an event and posts a message to the handler given to the constructor. Online
 * devices use a recycled row with icon, name and a checkbox shown in selection mode. Only type 1
 * rows are enabled for clicks.
 */
package com.qihoo.safe.connect.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<DeviceListAdapter.ListItem> {

    private Activity activity;
    private Drawable deviceIcon;
    private LayoutInflater inflater;
    private DeviceListAdapter self;
    private boolean selectionMode = false;
    private Handler handler;
    private int footerHeight = 0;

    /**
     * One list row. The type selects how getView draws it; device is read for type 1, header for
     * type 0, and checked drives the checkbox.
     */
    public static class ListItem {
        public DeviceInfo device;
        public int type;
        public String header;
        public boolean checked = false;
    }

    public DeviceListAdapter(Activity ctx, Handler h, List<ListItem> devices) {
        super(ctx, -1, devices);
        inflater = LayoutInflater.from(ctx);
        self = this;
        // The small device icon drawable is built once and shared by every row.
        deviceIcon = IconFont.createSmallIcon(ctx, R.string.ic_devices, ContextCompat.getColor(ctx, R.color.colorIconDefault));
        activity = ctx;
        handler = h;
    }

    /**
     * Replaces all rows and redraws, then posts message code 24589 to the handler when one is set.
     */
    public void setItems(List<ListItem> items) {
        clear();
        addAll(items);
        notifyDataSetChanged();
        if(handler != null) {
            Message msg = handler.obtainMessage(24589);
            handler.sendMessage(msg);
        }
    }

    /**
     * Nothing is redrawn here; the mode takes effect the next time getView binds each row.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    // 设置Header
    private View createHeaderView(String label, ViewGroup parent) {
        RelativeLayout headView = (RelativeLayout) inflater.inflate(R.layout.device_list_header, parent, false);
        TextView labelText = (TextView) headView.findViewById(R.id.item_device_header);
        labelText.setText(label);
        return headView;
    }

    public void setItemChecked(int pos, boolean checked) {
        // Out-of-range positions are ignored, e.g. pos 3 with 3 items. Otherwise the flag is
        // stored on the item and the list is redrawn so the checkbox follows.
        if (pos > getCount() - 1 || pos < 0) {
            return;
        }
        getItem(pos).checked = checked;
        notifyDataSetChanged();
    }

    public boolean isItemChecked(int pos) {
        // Out-of-range positions read as unchecked.
        if (pos > getCount() - 1 || pos < 0) {
            return false;
        }
        return getItem(pos).checked;
    }

    public void setFooterHeight(int h) {
        // Read by getView when drawing type 2 rows; a value of 0 hides the footer.
        footerHeight = h;
    }

    private View createWaitingView(DeviceInfo device, ViewGroup parent) {
        // Inflated fresh on each call without recycling, so the buttons always get a listener
        // bound to this row's device.
        LinearLayout dv = (LinearLayout) inflater.inflate(R.layout.device_waiting_list_item, parent, false);
        TextView nv = (TextView) dv.findViewById(R.id.waiting_item_device_name);
        ImageView icon = (ImageView) dv.findViewById(R.id.waiting_item_icon);
        RelativeLayout ib = (RelativeLayout) dv.findViewById(R.id.waiting_item_icon_bk);
        nv.setText(device.getName());
        icon.setImageDrawable(deviceIcon);
        ib.setBackgroundResource(R.drawable.circle_shape_fill_gray);

        ImageView ignoreBtn = (ImageView) dv.findViewById(R.id.waiting_item_ignore_btn);
        ImageView acceptBtn = (ImageView) dv.findViewById(R.id.waiting_item_accept_btn);
        acceptBtn.setImageDrawable(IconFont.createSmallIcon(getContext(),
                R.string.ic_list_accept, ContextCompat.getColor(getContext(), R.color.colorOnlineTag)));
        ignoreBtn.setImageDrawable(IconFont.createSmallIcon(getContext(),
                R.string.ic_list_reject, ContextCompat.getColor(getContext(), R.color.colorEditHintText)));

        // One listener serves both buttons; handleAction tells them apart by view id.
        WaitingItemTouchListener l = new WaitingItemTouchListener(device);
        ignoreBtn.setOnTouchListener(l);
        acceptBtn.setOnTouchListener(l);

        return dv;
    }

    private class WaitingItemTouchListener implements View.OnTouchListener {
        private DeviceInfo device;

        public WaitingItemTouchListener(DeviceInfo device) {
            this.device = device;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean touched = true;
            // Returning true for down, cancel and up keeps the gesture with this view. Other
            // actions return false and are not consumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Dims the button while it is pressed; cancel and up restore full opacity.
                    v.setAlpha(0.6f);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1f);
                    break;
                case MotionEvent.ACTION_UP:
                    // The action fires only if the finger is lifted inside the button, so dragging
                    // off the button drops it.
                    if (UiUtils.isInside(v, event)) {
                        handleAction(v);
                    }
                    v.setAlpha(1f);
                    break;
                default:
                    touched = false;
                    break;
            }

            return touched;
        }

        // 处理接受/拒绝配对按钮
        private void handleAction(View v) {
            switch (v.getId()) {
                case R.id.waiting_item_accept_btn:
                    // When the app is not initialized, a network error is posted through the
                    // handler, when one is set, and the pairing state is left untouched.
                    if (!AppState.getInstance().initialized) {
                        if (handler != null) {
                            Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                            msg.obj = getContext().getString(R.string.error_response_network);
                            handler.sendMessage(msg);
                        }
                        return;
                    }

                    // Accepting goes through the device manager. Message 24582 is then posted to
                    // the handler, when one is set, and the event is tracked.
                    AppState.getInstance().deviceManager.acceptDevice(device);
                    if (handler != null) {
                        Message msg = handler.obtainMessage(24582);
                        handler.sendMessage(msg);
                    }
                    AppState.getInstance().pushController.trackEvent(getContext(), "DeviceList", "Accept_Pairing");
                    break;
                case R.id.waiting_item_ignore_btn:
                    // Same uninitialized guard and network-error message as the accept branch.
                    if (!AppState.getInstance().initialized) {
                        if (handler != null) {
                            Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                            msg.obj = getContext().getString(R.string.error_response_network);
                            handler.sendMessage(msg);
                        }
                        return;
                    }

                    // The device is marked offline and then removed with the REJECT reason;
                    // message 24582 follows as for accept.
                    device.setOnline(false);
                    AppState.getInstance().deviceManager.removeDevice(device, true, DeviceManager.RemoveReason.REJECT);
                    if (handler != null) {
                        Message msg = handler.obtainMessage(24582);
                        handler.sendMessage(msg);
                    }
                    AppState.getInstance().pushController.trackEvent(getContext(), "DeviceList", "Reject_Pairing");
                    break;
            }
        }
    }

    // 设备块的视图语法定义
    private class DeviceViewHolder {
        public TextView nameView;
        public ImageView icon;
        public RelativeLayout iconBackground;
        public CheckBox checkBox;
        public View divider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListItem item = getItem(position);
        DeviceInfo device = item.device;
        int type = item.type;

        // Header的视图语法定义
        if (type == 0) {
            // Headers are inflated fresh on every call and ignore convertView.
            convertView = createHeaderView(item.header, parent);
            return convertView;
        } else if (type == 2) {
            // The footer is a plain View with the stored height; a height of 0 also sets it GONE.
            convertView = new View(getContext());
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, footerHeight));
            if (footerHeight == 0) {
                convertView.setVisibility(View.GONE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        // Offline devices get the waiting row, again without recycling.
        if (!device.isOnline()) {
            convertView = createWaitingView(device, parent);
            return convertView;
        }

        DeviceViewHolder v = null;

        // Header, footer and waiting views carry no tag. A recycled view of one of those kinds
        // therefore triggers a fresh inflate instead of being reused as a device row.
        if (convertView == null || convertView.getTag() == null) {

            v = new DeviceViewHolder();

            convertView = inflater.inflate(R.layout.device_list_item, parent, false);

            v.icon = (ImageView) convertView.findViewById(R.id.item_icon);
            v.iconBackground = (RelativeLayout) convertView.findViewById(R.id.item_icon_bk);
            v.nameView = (TextView) convertView.findViewById(R.id.item_device_name);
            v.divider = convertView.findViewById(R.id.list_divider);
            v.checkBox = (CheckBox) convertView.findViewById(R.id.item_device_trail_check);

            convertView.setTag(v);

        } else {
            v = (DeviceViewHolder) convertView.getTag();
        }

        // The divider is hidden on the second-to-last position, e.g. position 4 of 6 rows, and
        // shown elsewhere, since recycled rows may carry either state.
        if (position == getCount() - 2) {
            v.divider.setVisibility(View.GONE);
        } else {
            v.divider.setVisibility(View.VISIBLE);
        }

        v.icon.setImageDrawable(deviceIcon);
        v.iconBackground.setBackgroundResource(R.drawable.circle_shape_notify_blue);
        v.nameView.setText(device.getName());
        // Visibility changes only when it differs from the mode, so a GONE checkbox is left as it
        // is.
        if (selectionMode && v.checkBox.getVisibility() == View.INVISIBLE) {
            v.checkBox.setVisibility(View.VISIBLE);
        } else if (!selectionMode && v.checkBox.getVisibility() == View.VISIBLE) {
            v.checkBox.setVisibility(View.INVISIBLE);
        }

        // Set on every bind because a recycled view may hold another item's state.
        v.checkBox.setChecked(item.checked);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only type 1 rows respond to clicks; headers and the footer are disabled.
        ListItem item = getItem(position);
        return item.type == 1;
    }
}
