/*
 * Fills a device-management list from MessageManager.DeviceItem entries and picks the row form
 * from each itemType. Title rows get a header layout, group rows for premium accounts get a
 * name-only row, and the other group and normal rows are bound through a ViewHolder using data
 * looked up from AppState controllers. A normal row goes through bindNotifyBackground and then
 * bindDeviceStatus, which hands online devices to bindActiveStatus to choose the icon, spinner and
 * status text from the dominant activity. The icons and the rotation animation are built once in
 * the constructor and shared by every row. updateItems replaces the whole list and redraws.
 */
package com.qihoo.safe.connect.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.DeviceStatus;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.RoundedImageView;
import com.qihoo.safe.connect.fragment.ManageFragment;
import com.qihoo.safe.connect.util.AppConstants;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.SecurityIcon;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

/**
 * Shows title rows, group rows and device rows. Only device rows, and group rows for non-premium
 * accounts, reuse a tagged ViewHolder.
 */
public class ConversationListAdapter extends ArrayAdapter<MessageManager.DeviceItem> {

    private Context context;
    private LayoutInflater inflater;
    private ManageFragment listener;
    /**
     * Built once in loadIcons, all three in the default icon color, and shared by every row.
     */
    private Drawable shieldIcon;
    private Drawable refreshIcon;
    private Drawable warningIcon;
    private Animation rotateAnimation;

    public ConversationListAdapter(Context context, List<MessageManager.DeviceItem> itemList,
                              ManageFragment listener) {
        // The resource id is never used, because getView inflates its own layouts.
        super(context, -1, itemList);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        // One Animation instance is shared by every row that shows the spinning progress icon.
        this.rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_rotate);
        // Icons must exist before the first getView call, since every bind branch may use them.
        loadIcons();
    }

    private void loadIcons() {
        shieldIcon = IconFont.createSmallIcon(context, R.string.ic_shield,
                ContextCompat.getColor(context, R.color.colorIconDefault));

        refreshIcon = IconFont.createSmallIcon(context, R.string.ic_refresh,
                ContextCompat.getColor(context, R.color.colorIconDefault));
        warningIcon = IconFont.createSmallIcon(context, R.string.ic_circle_warning,
                ContextCompat.getColor(context, R.color.colorIconDefault));
    }

    /**
     * ArrayAdapter's clear and addAll work on the list given to the constructor, so that caller's
     * list changes too.
     */
    public void updateItems(List<MessageManager.DeviceItem> items) {
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    private View createTitleView(String text, ViewGroup parent) {
        // Inflated with attachToRoot false, so the parent only supplies layout params and ListView
        // attaches the row.
        RelativeLayout headerContainerLayout = (RelativeLayout)
                inflater.inflate(R.layout.device_list_header, parent, false);

        TextView textView = (TextView) headerContainerLayout.findViewById(R.id.item_device_header);
        textView.setText(text);

        return headerContainerLayout;
    }

    /**
     * Builds a fresh row with only the group name set. This view carries no ViewHolder tag.
     */
    private View createGroupView(MessageManager.DeviceItem item, ViewGroup parent) {
        LinearLayout itemContainerLayout = null;
        // For group items, uid holds the group id. When the id is null or notificationController
        // knows no such group, no view is built and null is returned.
        if (item.uid != null) {
            String gid;
            try {
                gid = item.uid;
            } catch (Exception ex) {
                Logger.error("Connect.ManageAdapter", Log.getStackTraceString(ex));
                return null;
            }
            GroupManager.GroupInfo groupInfo = AppState.getInstance().notificationController.getGroup(gid);
            if (groupInfo != null) {
                itemContainerLayout = (LinearLayout) inflater.inflate(
                        R.layout.manage_list_item, parent, false
                );

                TextView nameText = (TextView) itemContainerLayout.findViewById(R.id.item_manage_name);
                nameText.setText(groupInfo.getName());
            }
        }
        return itemContainerLayout;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        MessageManager.DeviceItem item = getItem(position);

        // Title rows and premium group rows are created fresh and untagged. A null tag below
        // therefore forces a new inflate instead of reusing one of them.
        if (item.itemType == MessageManager.ItemType.TITLE_TYPE) {
            // The header text is the item's uid field.
            convertView = createTitleView(item.uid, parent);
        } else if (item.itemType == MessageManager.ItemType.GROUP_TYPE &&
                AppConstants.accountType == AppConstants.AccountType.PREMIUM) {
            convertView = createGroupView(item, parent);
        } else {
            // Recycled rows keep whatever the previous binding set, so every branch below must
            // reset the fields it depends on.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                // Always the manage_list_item layout, the same one createGroupView uses, so every
                // tagged row has the same child views.
                convertView = inflater.inflate(R.layout.manage_list_item, parent, false);
                holder.icon = ((ImageView) convertView.findViewById(R.id.item_manage_icon));
                holder.nameText = ((TextView) convertView.findViewById(R.id.item_manage_name));
                holder.statusText = ((TextView) convertView.findViewById(R.id.item_manage_status));
                holder.countText = ((TextView) convertView.findViewById(R.id.item_notify_count));
                holder.progressIcon = (ImageView) convertView.findViewById(R.id.item_manage_icon_progress);
                holder.onlineTag = ((RoundedImageView) convertView.findViewById(R.id.item_manage_online_tag));
                holder.divider = convertView.findViewById(R.id.list_divider);
                // The tag marks this row as reusable for later device and non-premium group rows.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Hides the divider on the last row and on any row directly above a title. For the
            // last row, position + 1 is never read.
            if (position == getCount() - 1 ||
                    getItem(position + 1).itemType == MessageManager.ItemType.TITLE_TYPE) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            String gid;
            switch (item.itemType) {
                case GROUP_TYPE:
                    // The shield is a default that bindGroup replaces through SecurityIcon once
                    // the group is found.
                    holder.icon.setImageDrawable(shieldIcon);
                    try {
                        gid = item.uid;
                    } catch (Exception ex) {
                        Logger.error("Connect.ManageAdapter", Log.getStackTraceString(ex));
                        break;
                    }

                    // If the group is missing, the row keeps its previous name, status and count,
                    // and only the icon and divider are updated.
                    GroupManager.GroupInfo groupInfo = AppState.getInstance().notificationController.getGroup(gid);
                    if (groupInfo != null) {
                        bindGroup(holder, groupInfo);

                        // Same badge rule as for devices: hidden at 0; 99 shows "99" and 100 shows
                        // "99+".
                        if (item.unreadCount > 0) {
                            holder.countText.setVisibility(View.VISIBLE);
                            // Counts of 100 or more show "99+", so 99 shows "99" and 100 shows
                            // "99+".
                            if (item.unreadCount >= 100) {
                                holder.countText.setText("99+");
                            } else {
                                holder.countText.setText(String.valueOf(item.unreadCount));
                            }
                        } else {
                            holder.countText.setVisibility(View.GONE);
                        }
                    }
                    break;

                case NORMAL_TYPE:
                    // If no device is found, a recycled row keeps its previous binding except for
                    // the divider.
                    DeviceInfo deviceInfo = AppState.getInstance().deviceManager.getDevice(item.uid);

                    if (deviceInfo == null) {
                        Logger.error("Connect.ManageAdapter", "Failed to get device information");
                        break;
                    }

                    // Default icon; bindNotifyBackground then asks SecurityIcon to set the device
                    // icon.
                    holder.icon.setImageDrawable(shieldIcon);
                    // Order matters: the badge background first follows the device icon, then
                    // bindActiveStatus may replace both with the blue circle for busy states.
                    bindNotifyBackground(deviceInfo, holder);
                    bindDeviceStatus(deviceInfo, holder);

                    // This runs after bindDeviceStatus, so it sets the badge visibility again even
                    // when the offline branch hid it.
                    if (item.unreadCount > 0) {
                        holder.countText.setVisibility(View.VISIBLE);
                        if (item.unreadCount >= 100) {
                            holder.countText.setText("99+");
                        } else {
                            holder.countText.setText(String.valueOf(item.unreadCount));
                        }
                    } else {
                        holder.countText.setVisibility(View.GONE);
                    }
                    break;

                default:
                    break;
            }
        }

        return convertView;
    }

    /**
     * Group rows never show the online tag or the progress icon.
     */
    private void bindGroup(ViewHolder holder, GroupManager.GroupInfo group) {
        holder.nameText.setText(group.getName());

        // The summary is built from the group id, and its text fills the status line.
        GroupManager.GroupSummary summary =
                AppState.getInstance().notificationController.buildSummary(group.getGid());
        holder.statusText.setText(summary.summary);

        // Both are hidden here because a recycled row may come from an online device that showed
        // them.
        holder.onlineTag.setVisibility(View.GONE);
        holder.progressIcon.setVisibility(View.GONE);

        // The icon is chosen by group id, overriding the shield set in getView.
        SecurityIcon.applyDeviceIconById(context, holder.icon, group.getGid());
    }

    private void bindDeviceStatus(DeviceInfo deviceInfo, ViewHolder holder) {
        // From getView the device is never null, since getView stops on null before calling this.
        if (deviceInfo != null) {
            holder.nameText.setText(deviceInfo.getName());
            // The tag is shown for every non-null device, even when the status matches neither
            // case below.
            holder.onlineTag.setVisibility(View.VISIBLE);
            // Status values other than the two listed leave the tag, texts and icons as they were
            // bound before.
            switch (deviceInfo.getStatus()) {
                case 8192: // online
                    holder.onlineTag.setImageResource(R.drawable.circle_shape_notify_green);
                    // An online device takes its icon, status text and name color from its current
                    // activity.
                    bindActiveStatus(deviceInfo, holder);
                    break;

                // Stops the shared rotation as well as hiding the icon, so a recycled row does not
                // keep spinning.
                case 16384: // offline
                    // A color resource works here because RoundedImageView draws any drawable at
                    // view size.
                    holder.onlineTag.setImageResource(R.color.colorOfflineTag);
                    holder.progressIcon.setVisibility(View.GONE);
                    holder.countText.setVisibility(View.GONE);

                    UiUtils.clearAnimation(holder.progressIcon);

                    holder.statusText.setText(context.getString(R.string.offline_text));
                    // The hint color marks offline; bindActiveStatus sets colorManageTitle again
                    // for the listed active states.
                    holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.colorEditHintText));
                    break;

                default:
                    break;
            }
        } else {
            holder.nameText.setText(R.string.report_unknown_text);
            holder.statusText.setText("");
            holder.countText.setVisibility(View.GONE);
        }
    }

    /**
     * The count badge uses the same background resource that applyDeviceIcon returns for the
     * device icon.
     */
    private void bindNotifyBackground(DeviceInfo deviceInfo, ViewHolder holder) {
        //Set notify_background circle
        int resId = SecurityIcon.applyDeviceIcon(context, holder.icon, deviceInfo);

        // resId is whatever applyDeviceIcon returns, so badge and icon use the same circle.
        holder.countText.setBackgroundResource(resId);
    }

    /**
     * Title rows cannot be clicked or selected.
     */
    @Override
    public boolean isEnabled(int position) {
        // Checked per position, so changing the list changes which rows respond to taps.
        return getItem(position).itemType != MessageManager.ItemType.TITLE_TYPE;
    }

    /**
     * When no action name is found, an empty string still fills the format argument.
     */
    private String getCheckingText(ActionController.ActionType actionType) {
        // The name is looked up for the current context and may be null.
        String actionName = AppState.getInstance().connectionController.getActionName(context, actionType);

        if (actionName != null) {
            // The action name fills the format argument of the in-progress string.
            return String.format(context.getString(R.string.full_check_in_progress), actionName);
        } else {
            //Just to not show nothing.
            return String.format(context.getString(R.string.full_check_in_progress), "");
        }
    }

    @SuppressLint("SetTextI18n")
    private void bindActiveStatus(DeviceInfo deviceInfo, ViewHolder holder) {
        // findDominantStatus is called for this log, for the switch and again in some branches, so
        // it runs up to three times per bind.
        Logger.debug("Connect.ManageAdapter", deviceInfo.getUid() +
                ", ActiveStatus: " + deviceInfo.findDominantStatus());

        // The pair holds the action type in first and the active state in second. Both casts
        // depend on that layout.
        switch (deviceInfo.findDominantStatus().second) {
            // Pending shows a still warning icon; clearing the animation stops a spin left over
            // from an earlier state of this row.
            case DEVICE_ACTIVE_PENDING:
                holder.progressIcon.setImageDrawable(warningIcon);
                holder.progressIcon.setVisibility(View.VISIBLE);
                UiUtils.clearAnimation(holder.progressIcon);
                // With the image cleared, only the blue circle background shows in the icon slot.
                holder.icon.setImageDrawable(null);
                holder.icon.setBackgroundResource(R.drawable.circle_shape_notify_blue);
                holder.statusText.setText(getCheckingText(
                        deviceInfo.findDominantStatus().first));
                holder.countText.setBackgroundResource(R.drawable.circle_shape_notify_blue);
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.colorManageTitle));
                break;

            // Standby shows the last check time and does not change the device icon or the badge
            // background.
            case DEVICE_ACTIVE_STANDBY:
                // Standby hides the spinner and stops its animation, since this row may have been
                // busy before.
                holder.progressIcon.setVisibility(View.GONE);
                UiUtils.clearAnimation(holder.progressIcon);
                holder.statusText.setText(context.getString(R.string.manage_item_status) + " " +
                        getLastCheckText(deviceInfo));
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.colorManageTitle));
                break;

            // Updating, scanning and cleaning bind identically; connecting differs only in its
            // status text.
            case DEVICE_ACTIVE_UPDATING:
                holder.progressIcon.setVisibility(View.VISIBLE);
                holder.progressIcon.setImageDrawable(refreshIcon);
                // Each spinning row starts the same shared Animation instance.
                holder.progressIcon.startAnimation(rotateAnimation);
                holder.icon.setImageDrawable(null);
                holder.icon.setBackgroundResource(R.drawable.circle_shape_notify_blue);
                holder.statusText.setText(getCheckingText(
                        deviceInfo.findDominantStatus().first));
                holder.countText.setBackgroundResource(R.drawable.circle_shape_notify_blue);
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.colorManageTitle));
                break;

            case DEVICE_ACTIVE_SCANNING:
            case DEVICE_ACTIVE_CLEANING:
                holder.progressIcon.setVisibility(View.VISIBLE);
                holder.progressIcon.setImageDrawable(refreshIcon);
                holder.progressIcon.startAnimation(rotateAnimation);
                holder.icon.setImageDrawable(null);
                holder.icon.setBackgroundResource(R.drawable.circle_shape_notify_blue);
                holder.statusText.setText(getCheckingText(
                        deviceInfo.findDominantStatus().first));
                holder.countText.setBackgroundResource(R.drawable.circle_shape_notify_blue);
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.colorManageTitle));
                break;


            case DEVICE_ACTIVE_CONNECTING:
                holder.progressIcon.setVisibility(View.VISIBLE);
                holder.progressIcon.setImageDrawable(refreshIcon);
                holder.progressIcon.startAnimation(rotateAnimation);
                holder.icon.setImageDrawable(null);
                holder.icon.setBackgroundResource(R.drawable.circle_shape_notify_blue);
                // Connecting uses a fixed string without an action name.
                holder.statusText.setText(context.getString(R.string.connect_in_progress));
                holder.countText.setBackgroundResource(R.drawable.circle_shape_notify_blue);
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.colorManageTitle));
                break;

            // Any other state leaves the row as it was bound before.
            default:
                break;
        }
    }

    /**
     * A value of -1 means either that no clean result was recorded or that no scan controller
     * exists. Both cases fall back to the empty-checkup text.
     */
    private String getLastCheckText(DeviceInfo info) {
        if (info != null) {
            long lastCheckupTime = -1;
            // Without a scan controller the time stays -1 and the empty-checkup text is shown.
            if (AppState.getInstance().scanController != null) {
                lastCheckupTime = AppState.getInstance().scanController.getLastTimeOfKind(
                        info.getUid(), MessageManager.MessageType.CLEAN_RESULT_MSG);
            }
            if (lastCheckupTime != -1) {
                // A found time is formatted with the application context, not the adapter's
                // context.
                return UiUtils.formatTimestamp(
                        AppState.getInstance().application,
                        lastCheckupTime);
            } else {
                return context.getString(R.string.empty_checkup_text);
            }
        } else {
            return context.getString(R.string.empty_checkup_text);
        }
    }

    /**
     * Attached as the tag of reusable device rows so their child views are looked up only once.
     */
    private class ViewHolder {
        public ImageView icon;
        public ImageView progressIcon;
        public TextView nameText;
        public TextView statusText;
        public TextView countText;
        public RoundedImageView onlineTag;
        /**
         * Shown or hidden in getView according to the next row, so titles start without a line
         * above them.
         */
        public View divider;
    }
}
