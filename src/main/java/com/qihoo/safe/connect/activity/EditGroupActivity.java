/*
 * Edits one group, identified by the EXTRA_GROUP_UID extra: its name and which devices belong to
 * it. Membership is stored on each device through setMacAddress, which is set to the group uid to
 * add a device and to null to remove it. buildItems turns the group's devices into an add row, a
 * header and sorted device rows. Ticking rows counts them in selectedCount, which drives the
 * remove button. Adding goes through CreateGroupActivity in skip-name mode. Both adding and
 * removing post a message whose handler rebuilds the list, and the count is then reset to match
 * the unticked rows. Preparing the options menu saves the edited name and closes.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.text.TextIconDrawable;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.GroupManager;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.SecurityIcon;
import com.qihoo.safe.connect.util.UiUtils;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The click listener serves only the remove button.
 */
public class EditGroupActivity extends Activity implements View.OnClickListener {
    private ListView listView;
    private TextView removeButton;
    private EditText nameEdit;
    private EditGroupAdapter adapter;
    /**
     * Looked up once in onCreate. onPrepareOptionsMenu writes the edited name into it.
     */
    private GroupManager.GroupInfo group;
    /**
     * Key passed to the notification controller for the group and its devices, and the value
     * written into each added device.
     */
    private String groupUid;
    /**
     * Number of ticked device rows. It must match the rows' selected flags, so it is reset to 0
     * whenever the list is rebuilt with fresh unselected items.
     */
    private int selectedCount = 0;
    private Handler handler = new EditGroupHandler(this, null);

    private static class EditGroupViewHolder {
        TextView nameView;
        ImageView checkIconView;
        CheckBox checkBox;
        ImageView iconView;
        EditGroupItemType type;
    }

    /**
     * Renders an add row, a header and DEVICE rows; only DEVICE rows use a view holder.
     */
    protected static class EditGroupAdapter extends ArrayAdapter<EditGroupItem> {

        private Context context;
        private LayoutInflater inflater;
        private Drawable deviceIcon;

        public EditGroupAdapter(Context context, List<EditGroupItem> items) {
            super(context, -1, items);
            this.context = context;
            inflater = LayoutInflater.from(context);
            deviceIcon = IconFont.createSmallIcon(context, R.string.ic_devices,
                    ContextCompat.getColor(context, R.color.colorIconDefault));
        }

        /**
         * Header rows are disabled, so the list gives them no click or pressed state.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItem(position).type != EditGroupItemType.HEADER;
        }

        /**
         * Replaces every item and redraws. The new items come from buildItems, all unselected.
         */
        public void setItems(List<EditGroupItem> items) {
            clear();
            addAll(items);
            notifyDataSetChanged();
        }

        private View createHeaderView(String itemName, ViewGroup parent) {
            RelativeLayout convertView = (RelativeLayout) inflater.inflate(R.layout.device_list_header, parent, false);
            ((TextView) convertView.findViewById(R.id.item_device_header)).setText(itemName);
            return convertView;
        }

        private View createAddView(ViewGroup parent) {
            LinearLayout convertView = (LinearLayout) inflater.inflate(R.layout.edit_group_add_device, parent, false);
            ((ImageView) convertView.findViewById(R.id.edit_group_add_device_inner_icon))
                    .setImageDrawable(IconFont.createSmallIcon(context, R.string.ic_add,
                            ContextCompat.getColor(context, R.color.colorDeviceIcon)));
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EditGroupItem item = getItem(position);

            // Add and header rows are inflated anew each time and carry no tag, so a recycled one
            // fails the tag check below and is replaced.
            if (item.type == EditGroupItemType.ADD_DEVICE) {
                convertView = createAddView(parent);
            } else if (item.type == EditGroupItemType.HEADER) {
                // The header text comes from the resource, not from item.name, though buildItems
                // sets both to the same string.
                convertView = createHeaderView(context.getString(R.string.device_list), parent);
            } else {
                EditGroupViewHolder holder;

                if (convertView == null || convertView.getTag() == null) {
                    convertView = createItemView(item, convertView, parent);
                    holder = (EditGroupViewHolder) convertView.getTag();
                } else {
                    holder = (EditGroupViewHolder) convertView.getTag();
                    if (holder.type != item.type) {
                        convertView = createItemView(item, convertView, parent);
                        holder = (EditGroupViewHolder) convertView.getTag();
                    }
                }

                switch (item.type) {
                    case DEVICE:
                        holder.iconView.setImageDrawable(deviceIcon);
                        holder.nameView.setText(item.name);
                        // This screen uses the trailing CheckBox for selection, so the check icon
                        // in the device row layout shared with CreateGroupActivity stays hidden.
                        holder.checkIconView.setVisibility(View.GONE);
                        holder.checkBox.setChecked(item.selected);
                        break;

                }
            }

            return convertView;
        }

        /**
         * Only DEVICE rows are inflated here. They use the same device row layout as
         * CreateGroupActivity, with its CheckBox shown and padding set to the horizontal margin.
         */
        private View createItemView(EditGroupItem item, View convertView, ViewGroup parent) {
            EditGroupViewHolder holder = new EditGroupViewHolder();

            switch (item.type) {
                case DEVICE:
                    convertView = inflater.inflate(R.layout.edit_group_device_item, parent, false);
                    holder.nameView = (TextView) convertView.findViewById(R.id.group_item_device_name);
                    holder.checkIconView = (ImageView) convertView.findViewById(R.id.item_check_tag);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.group_item_trail_check);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    int margin = context.getResources().getDimensionPixelOffset(R.dimen.main_activity_horizontal_margin);
                    convertView.setPadding(margin, 0, margin, 0);
                    break;
            }
            convertView.setTag(holder);
            return convertView;
        }
    }

    /**
     * Same weak-reference pattern as in CreateGroupActivity: messages that arrive after the
     * activity is gone or finishing are ignored.
     */
    private static class EditGroupHandler extends ConnectApplication.DialogHandler {
        private final WeakReference<EditGroupActivity> activityRef;

        public EditGroupHandler(EditGroupActivity activity, ConnectApplication.MessageCallback callback) {
            super(activity, callback);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EditGroupActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                // Group members changed
                case 65537:
                    // Rebuilding the items picks up membership changes made through setMacAddress.
                    activity.refreshAdapter();
                    break;
                default:
                    super.handleMessage(msg);
                    break;

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_edit_group);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);

        UiUtils.setupTitleBar(this, getString(R.string.manage_menu_edit_groups), null, R.drawable.connect_icon, true);

        // A failure reading the uid, a missing group or missing extras all finish the activity
        // before initViews runs.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                groupUid = extras.getString("EXTRA_GROUP_UID");
            } catch (Exception e) {
                Logger.error("Connect.EditGroupActivity", Log.getStackTraceString(e));
                finish();
                return;
            }

            group = AppState.getInstance().notificationController.getGroup(groupUid);
            if (group == null) {
                Logger.error("Connect.EditGroupActivity", "Failed to get group information - " + groupUid);
                finish();
            } else {
                initViews();
            }
        } else {
            Logger.error("Connect.EditGroupActivity", "Cannot find selected devices from extras");
            finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The edited name goes into the group object, and RESULT_OK tells the caller it changed.
        // Returning false keeps the menu from showing.
        group.setName(nameEdit.getText().toString());
        setResult(RESULT_OK);
        finish();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled returns are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Returned from adding devices
                case 1:
                    if (data != null && data.getExtras() != null) {
                        // These uids come from CreateGroupActivity's selectedDevices.
                        String[] selectedDevices = data.getExtras().getStringArray("extra_selected_devices");
                        for (String device : selectedDevices) {
                            // Uids the device manager no longer knows are skipped. Each known
                            // device joins the group by taking its uid.
                            DeviceInfo deviceInfo = AppState.getInstance().deviceManager.getDevice(device);
                            if (deviceInfo != null) {
                                deviceInfo.setMacAddress(groupUid);
                            }
                        }

                        // The rebuild runs later on the handler and replaces all rows with
                        // unselected ones.
                        Message message = handler.obtainMessage(65537);
                        handler.sendMessage(message);

                        // The rebuilt list starts with nothing selected
                        selectedCount = 0;
                        updateRemoveButton(false);
                    }
                    break;
            }
        }
    }

    private void refreshAdapter() {
        adapter.setItems(buildItems());
    }

    /**
     * Wires the title done icon, the group icon, the name field, the remove button and the list.
     * The done icon's enabled state changes only through the text watcher, once the name is
     * edited.
     */
    private void initViews() {
        TextIconDrawable doneIcon = IconFont.createSmallIcon(this, R.string.ic_done,
                ContextCompat.getColor(this, R.color.colorIconDefault));

        ImageView moreIcon = (ImageView) findViewById(R.id.title_bar_more);
        moreIcon.setImageDrawable(doneIcon);
        SecurityIcon.applyDeviceIconById(this, (ImageView) findViewById(R.id.edit_group_icon), groupUid);

        listView = (ListView) findViewById(R.id.edit_group_list_content);
        removeButton = (TextView) findViewById(R.id.edit_group_remove_btn);

        nameEdit = (EditText) findViewById(R.id.edit_group_name);
        String currentName = group.getName();
        nameEdit.setText(currentName);

        // Move cursor to the end
        nameEdit.setSelection(nameEdit.length());

        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty name disables the done icon, and any text enables it again.
                if (s.length() == 0) {
                    UiUtils.disableView(moreIcon);
                } else {
                    UiUtils.enableView(moreIcon);
                }
            }
        });

        removeButton.setOnTouchListener(new UiUtils.TouchFeedback());
        removeButton.setOnClickListener(this);

        // buildItems needs groupUid, so this runs only after onCreate has found the group.
        adapter = new EditGroupAdapter(getBaseContext(), buildItems());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EditGroupItem item = (EditGroupItem) listView.getAdapter().getItem(position);
                switch (item.type) {
                    case DEVICE:
                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.group_item_trail_check);

                        // Both the item flag and the visible CheckBox are flipped here, so the row
                        // shows the change without a rebind.
                        item.selected = !item.selected;
                        checkBox.setChecked(item.selected);

                        if (item.selected) {
                            selectedCount++;
                        } else if (selectedCount > 0) {
                            selectedCount--;
                        }

                        boolean removable = selectedCount > 0;
                        updateRemoveButton(removable);
                        break;

                    case ADD_DEVICE:
                        // Request code 1 is the one onActivityResult matches. The skip flag makes
                        // CreateGroupActivity return the chosen uids instead of opening the name
                        // step.
                        Intent intent = new Intent(EditGroupActivity.this, CreateGroupActivity.class);
                        intent.putExtra("extra_skip_modify_name", true);
                        startActivityForResult(intent, 1);
                        break;

                }
            }
        });
    }

    /**
     * Disabled shows the plain label. Enabled appends the count, so 3 ticked rows read as the
     * label followed by " (3)".
     */
    private void updateRemoveButton(boolean removable) {
        if (!removable) {
            UiUtils.disableButton(removeButton, R.drawable.radius_rectangle_disable_btn);
            removeButton.setText(R.string.edit_group_remove_device);
            removeButton.setTextColor(ContextCompat.getColor(this, R.color.colorDefaultBackground));
        } else {
            UiUtils.enableButton(removeButton, R.drawable.radius_rectangle_red_btn);
            StringBuilder builder = new StringBuilder(getString(R.string.edit_group_remove_device))
                    .append(" (").append(String.valueOf(selectedCount)).append(")");
            removeButton.setText(builder.toString());
            removeButton.setTextColor(ContextCompat.getColor(this, R.color.colorDeepRed));
        }
    }

    /**
     * The add row always comes first. The header and the name-sorted device rows follow only when
     * the group has devices, so an empty group gives 1 item and a group of 2 devices gives 4.
     */
    private List<EditGroupItem> buildItems() {
        List<EditGroupItem> items = new ArrayList<>();

        EditGroupItem rootItem = new EditGroupItem();
        rootItem.type = EditGroupItemType.ADD_DEVICE;
        items.add(rootItem);

        List<DeviceInfo> devices = AppState.getInstance().notificationController.getDevicesInGroup(groupUid);

        if (devices.size() > 0) {
            EditGroupItem headerItem = new EditGroupItem();
            headerItem.type = EditGroupItemType.HEADER;
            headerItem.name = getString(R.string.device_list);
            items.add(headerItem);

            List<EditGroupItem> deviceList = new ArrayList<>();
            for (DeviceInfo device : devices) {
                EditGroupItem deviceItem = new EditGroupItem();
                deviceItem.name = device.getName();
                deviceItem.selected = false;
                deviceItem.type = EditGroupItemType.DEVICE;
                deviceItem.device = device;
                deviceList.add(deviceItem);
            }

            Collections.sort(deviceList, new EditGroupComparator());
            items.addAll(deviceList);
        }
        return items;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_group_remove_btn:
                // Only DEVICE rows can become selected, since the add and header rows are never
                // toggled, so item.device is set on every row that passes the check. Each selected
                // device leaves the group when its stored group uid is cleared.
                for (int i = 0; i < adapter.getCount(); i++) {
                    EditGroupItem item = adapter.getItem(i);
                    if (item != null) {
                        if (item.selected) {
                            item.device.setMacAddress(null);
                        }
                    }
                }
                Message message = handler.obtainMessage(65537);
                handler.sendMessage(message);

                // The rebuilt list starts with nothing selected
                selectedCount = 0;
                updateRemoveButton(false);
                break;
        }
    }

    protected enum EditGroupItemType {
        HEADER,
        ADD_DEVICE,
        DEVICE
    }

    protected static class EditGroupItem {
        protected EditGroupItemType type;
        protected boolean selected;
        protected String name;
        protected DeviceInfo device;
    }

    /**
     * Orders by name with a default-locale Collator at PRIMARY strength, a new instance per
     * comparison, so names that differ only in case or accents tie.
     */
    public static class EditGroupComparator implements Comparator<EditGroupItem> {

        @Override
        public int compare(EditGroupItem object1, EditGroupItem object2) {
            return compareDevices(object1, object2);
        }

        public int compareDevices(EditGroupItem item1, EditGroupItem item2) {
            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);
            return collator.compare(item1.name, item2.name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking on resume pairs with the session report on pause.
        AppState.getInstance().pushController.trackPage(this, "Screen_Edit_Group");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }
}
