/*
 * Lets the user pick devices that are not in a group from a sorted checklist, then passes their
 * uids on, either to the name step or back to the caller. loadDevices builds DEVICE items from the
 * device manager and the adapter renders them. Each tap toggles an item, updates the uid set
 * selectedDevices and posts a message; the handler for that message runs updateSelection.
 * updateSelection rebuilds the read-only names text, the count subtitle and the enabled state of
 * the done button from the items' selected flags. The extra_skip_modify_name flag decides whether
 * preparing the options menu opens EditGroupNameActivity or returns the uids through setResult.
 */
package com.qihoo.safe.connect.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CreateGroupActivity extends Activity {

    /**
     * Static so the adapter's createItemView can read it. initViews sets it before building the
     * adapter, so the check icon of every newly inflated row gets it.
     */
    private static Drawable doneIcon;

    /**
     * Uids of the devices now ticked. onItemClick adds and removes them, and onPrepareOptionsMenu
     * copies them into the outgoing intent as a String array.
     */
    private Set<String> selectedDevices = new HashSet<>();
    private TextView subTitleView;
    private ImageView moreButton;
    private ListView deviceListView;
    /**
     * Shows the selected names joined by " , ". updateSelection both parses and rewrites this
     * text, and initViews makes the field non-focusable so only that method changes it.
     */
    private EditText selectedText;
    /**
     * True when launched to add devices to an existing group. The title then shows the add-device
     * string, and finishing returns the selection instead of opening the name step.
     */
    private boolean skipModifyName;
    /**
     * Created along with the activity on the main thread, so a selection message runs
     * updateSelection on the main looper after the click handler has returned.
     */
    private Handler handler = new CreateGroupHandler(this, null);

    protected enum CreateGroupItemType {
        DEVICE,
        GROUP,
        HEADER
    }

    /**
     * Row model. selected is the tick state the adapter reads on each bind, and device is set only
     * for DEVICE rows.
     */
    protected static class CreateGroupItem {
        protected CreateGroupItemType type;
        protected boolean selected;
        protected String name;
        protected DeviceInfo device;
    }

    /**
     * Renders HEADER, DEVICE and GROUP rows. A non-header row reuses convertView only when the
     * holder in its tag has the same item type.
     */
    protected static class CreateGroupAdapter extends ArrayAdapter<CreateGroupItem> {

        private LayoutInflater inflater;
        private Drawable deviceIcon;
        private boolean showDividers = true;
        private boolean showChecks = true;

        public CreateGroupAdapter(Context context, List<CreateGroupItem> items) {
            super(context, -1, items);
            inflater = LayoutInflater.from(context);
            deviceIcon = IconFont.createSmallIcon(context, R.string.ic_devices,
                    ContextCompat.getColor(context, R.color.colorIconDefault));
        }

        public void setDividersVisible(boolean visible) {
            this.showDividers = visible;
        }

        public void setChecksVisible(boolean visible) {
            this.showChecks = visible;
        }

        private View createHeaderView(String itemName, ViewGroup parent) {
            RelativeLayout convertView = (RelativeLayout) inflater.inflate(R.layout.device_list_header, parent, false);
            ((TextView) convertView.findViewById(R.id.item_device_header)).setText(itemName);
            convertView.setPadding(0, 0, 0, 0);
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CreateGroupItem item = getItem(position);

            // Header rows are inflated anew on every call and carry no tag, so a recycled header
            // fails the tag check below and is never reused for a device row.
            if (item.type == CreateGroupItemType.HEADER) {
                convertView = createHeaderView(item.name, parent);
            } else {
                CreateGroupViewHolder holder;
                if (convertView == null || convertView.getTag() == null) {
                    convertView = createItemView(item, convertView, parent);
                    holder = (CreateGroupViewHolder) convertView.getTag();
                } else {
                    holder = (CreateGroupViewHolder) convertView.getTag();
                    if (holder.type != item.type) {
                        convertView = createItemView(item, convertView, parent);
                        holder = (CreateGroupViewHolder) convertView.getTag();
                    }
                }

                // The divider is hidden on the last row, and on all rows when showDividers is
                // false, as initViews sets it.
                holder.dividerView.setVisibility(showDividers && position < getCount() - 1 ? View.VISIBLE : View.GONE);

                switch (item.type) {
                    case DEVICE:
                        holder.iconView.setImageDrawable(deviceIcon);
                        holder.nameView.setText(item.name);
                        // The check is drawn from item.selected on every bind, so a recycled row
                        // shows the state of the item now bound, not that of the item it showed
                        // before.
                        holder.checkView.setVisibility(showChecks && item.selected ? View.VISIBLE : View.GONE);
                        break;
                    case GROUP:
                        holder.nameView.setText(item.name);
                        break;
                }
            }

            return convertView;
        }

        private static class CreateGroupViewHolder {
            CreateGroupItemType type;
            View dividerView;
            ImageView iconView;
            TextView nameView;
            ImageView checkView;
        }

        /**
         * Inflates the layout for the item type and caches its child views in a holder stored as
         * the view's tag. The convertView passed in is discarded.
         */
        private View createItemView(CreateGroupItem item, View convertView, ViewGroup parent) {
            CreateGroupViewHolder holder = new CreateGroupViewHolder();

            switch (item.type) {
                case DEVICE:
                    convertView = inflater.inflate(R.layout.edit_group_device_item, parent, false);
                    holder.nameView = (TextView) convertView.findViewById(R.id.group_item_device_name);
                    holder.checkView = (ImageView) convertView.findViewById(R.id.item_check_tag);
                    holder.checkView.setImageDrawable(doneIcon);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon);
                    holder.dividerView = convertView.findViewById(R.id.list_divider);
                    break;
                case GROUP:
                    convertView = inflater.inflate(R.layout.edit_group_group_item, parent, false);
                    holder.nameView = (TextView) convertView.findViewById(R.id.group_item_name);
                    break;
            }
            convertView.setTag(holder);
            return convertView;
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity alive. Messages that arrive after it is gone or finishing are dropped.
     */
    private static class CreateGroupHandler extends ConnectApplication.DialogHandler {

        private final WeakReference<CreateGroupActivity> activityRef;

        public CreateGroupHandler(CreateGroupActivity activity, ConnectApplication.MessageCallback callback) {
            super(activity, callback);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreateGroupActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                // Selection changed
                case 61441:
                    activity.updateSelection();
                    break;

                default:
                    // Other codes go to the dialog handling of the base class.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and its layout set
        // after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_create_group);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            skipModifyName = extras.getBoolean("extra_skip_modify_name", false);
        }

        UiUtils.setupTitleBar(this, getString(R.string.manage_menu_add_group),
                skipModifyName ? getString(R.string.edit_group_add_device) : getString(R.string.manage_menu_add_group),
                R.drawable.connect_icon,
                true);

        initViews();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Preparing the options menu serves as the done action here. Both branches put the uids
        // from selectedDevices in extra_selected_devices.
        if (!skipModifyName) {
            // Go to next step
            Intent intent = new Intent(this, EditGroupNameActivity.class);
            intent.putExtra("extra_selected_devices", selectedDevices.toArray(new String[selectedDevices.size()]));
            // The result comes back to onActivityResult under this same request code.
            startActivityForResult(intent, 61442);
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        } else {
            // Reuses the launching intent as the result, so the caller gets its own extras plus
            // the selection.
            Intent intent = getIntent();
            intent.putExtra("extra_selected_devices", selectedDevices.toArray(new String[selectedDevices.size()]));
            setResult(RESULT_OK, intent);
            finish();
        }
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Returned from the group name step
            case 61442:
                // A cancelled name step leaves this screen open with its selection intact.
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    /**
     * Writes "selected/total" followed by the members label. With no selection and a positive
     * total, the zero is padded to the digit count of the total, computed as
     * (int)(log10(total)+1): a total of 12 gives 2.079, truncated to 2, so the text starts
     * "00/12". A total of 0 gives "0/0", and every other case prints the count itself, such as
     * "3/12".
     */
    @SuppressLint("SetTextI18n")
    private void updateCountText(TextView textView, int selectedCount, int totalCount) {
        StringBuilder builder = new StringBuilder();
        // With nothing selected, pad the zero to the width of the total
        String count = selectedCount == 0
                && totalCount > 0
                ? UiUtils.repeat("0", (int) (Math.log10(totalCount) + 1))
                : totalCount == 0 ? "0" : String.valueOf(selectedCount);
        builder.append(count).append("/").append(totalCount).append(" ").append(getString(R.string.all_members));
        textView.setText(builder.toString());
    }

    private void initViews() {
        deviceListView = (ListView) findViewById(R.id.add_group_list);
        moreButton = (ImageView) findViewById(R.id.title_bar_more);
        subTitleView = (TextView) findViewById(R.id.title_bar_sub_title);
        selectedText = (EditText) findViewById(R.id.add_group_selected_text);
        selectedText.setFocusable(false);

        doneIcon = IconFont.createSmallIcon(this, R.string.ic_done,
                ContextCompat.getColor(this, R.color.colorIconDefault));

        // Init the more button
        moreButton.setImageDrawable(doneIcon);
        // Stays disabled until updateSelection finds at least one selected name.
        UiUtils.disableView(moreButton);

        // Build adapter and setup the device list
        CreateGroupAdapter adapter = new CreateGroupAdapter(getBaseContext(), loadDevices());
        adapter.setChecksVisible(true);
        adapter.setDividersVisible(false);

        // Update the total count
        updateCountText(subTitleView, 0, adapter.getCount());
        deviceListView.setAdapter(adapter);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CreateGroupItem item = (CreateGroupItem) deviceListView.getAdapter().getItem(position);
                // loadDevices creates only DEVICE items, so this case is the only one that runs.
                switch (item.type) {
                    case DEVICE:
                        ImageView checkView = (ImageView) view.findViewById(R.id.item_check_tag);
                        // The check view is toggled directly on the tapped row so it updates
                        // without a rebind. item.selected keeps the state for later binds.
                        item.selected = !item.selected;
                        if (item.selected) {
                            checkView.setVisibility(View.VISIBLE);
                            selectedDevices.add(item.device.getUid());
                        } else {
                            checkView.setVisibility(View.GONE);
                            selectedDevices.remove(item.device.getUid());
                        }

                        // Update the select count and more button
                        Message message = handler.obtainMessage(61441);
                        handler.sendMessage(message);
                        break;
                }
            }
        });
    }

    /**
     * Merges the names already in the text box with the items' selected flags. A selected item's
     * name is appended if absent. An unselected item's name is removed only when no other selected
     * item shares it. Example: two selected devices both named TV give a single TV entry and a
     * count of 1, and unticking one keeps TV because isNameSelected still finds the other.
     */
    private void updateSelection() {
        // Get the select devices from the text box
        String selectedString = selectedText.getText().toString();
        List<String> deviceList = new ArrayList<>();
        // Splitting an empty box would yield one empty name, so an empty box is skipped.
        if (!selectedString.equals("")) {
            deviceList.addAll(new ArrayList<>(Arrays.asList(selectedString.split(" , "))));
        }

        // Update the device list
        for (int i = 0; i < deviceListView.getAdapter().getCount(); i++) {
            CreateGroupItem item = (CreateGroupItem) deviceListView.getAdapter().getItem(i);
            if (item.type == CreateGroupItemType.DEVICE) {
                if (item.selected) {
                    if (!deviceList.contains(item.name)) {
                        deviceList.add(item.name);
                    }
                } else {
                    if (deviceList.contains(item.name) && !isNameSelected(item.name)) {
                        // remove(Object) drops the first equal entry, and the contains checks keep
                        // each name in the list at most once.
                        deviceList.remove(item.name);
                    }
                }
            }
        }

        // Update the selected devices to text
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < deviceList.size(); i++) {
            builder.append(deviceList.get(i));
            if (i != deviceList.size() - 1) {
                builder.append(" , ");
            }
        }
        selectedText.setText(builder.toString());
        selectedText.setSelection(selectedText.getText().length());

        // The count is the number of distinct names in the box, not the size of selectedDevices.
        updateCountText(subTitleView, deviceList.size(), deviceListView.getAdapter().getCount());

        // Update the more button
        if (deviceList.size() > 0) {
            UiUtils.enableView(moreButton);
        } else {
            UiUtils.disableView(moreButton);
        }
    }

    /**
     * Linear scan that returns true once a selected DEVICE item has exactly this name.
     */
    private boolean isNameSelected(String name) {
        for (int i = 0; i < deviceListView.getAdapter().getCount(); i++) {
            CreateGroupItem item = (CreateGroupItem) deviceListView.getAdapter().getItem(i);
            if (item.type == CreateGroupItemType.DEVICE && item.selected && item.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists only devices whose getMacAddress() is null. EditGroupActivity sets that field to a
     * group uid when adding a device and clears it when removing one, so devices already in a
     * group are left out. Items start unselected and are sorted by name.
     */
    private List<CreateGroupItem> loadDevices() {
        List<CreateGroupItem> items = new ArrayList<>();
        for (DeviceInfo device : AppState.getInstance().deviceManager.getAllDevices()) {
            if (device.getMacAddress() == null) {
                CreateGroupItem deviceItem = new CreateGroupItem();
                deviceItem.name = device.getName();
                deviceItem.selected = false;
                deviceItem.type = CreateGroupItemType.DEVICE;
                deviceItem.device = device;
                items.add(deviceItem);
            }
            // Logged for every device, whether it is listed or not.
            Logger.debug("Connect.CreateGroupActivity", "Group ID: " + device.getMacAddress());
        }

        Collections.sort(items, new CreateGroupComparator());
        return items;
    }

    /**
     * Orders items by name with a default-locale Collator at PRIMARY strength, so names that
     * differ only in case or accents compare equal.
     */
    public static class CreateGroupComparator implements Comparator<CreateGroupItem> {
        @Override
        public int compare(CreateGroupItem object1, CreateGroupItem object2) {
            return compareDevices(object1, object2);
        }

        public int compareDevices(final CreateGroupItem item1, final CreateGroupItem item2) {
            // A new Collator is fetched for every comparison, and each result is logged.
            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);
            Logger.debug("Connect.CreateGroupActivity", item1.name + ":" + item2.name + " - " + collator.compare(item1.name, item2.name));
            return collator.compare(item1.name, item2.name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking on resume pairs with the session report on pause.
        AppState.getInstance().pushController.trackPage(this, "Screen_Create_Group");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }
}
