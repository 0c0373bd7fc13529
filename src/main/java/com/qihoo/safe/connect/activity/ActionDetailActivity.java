/*
 * Lets the user pick which items of one full-check category (speed-up, malware or trash) on a
 * connected device are acted on. onCreate resolves the device and its FullCheckState from AppState
 * and snapshots the ignored ids; initViews then fills ActionAdapter with that category's items and
 * a checkedStates array shared with the adapter. Each toggle, whether per item or through the
 * header's select-all, is written straight into scanResult.ignoreIds and recounted into the
 * header. The done button commits the select-all state to the matching *Selected flag, while back
 * restores the snapshot of ignored ids.
 */
package com.qihoo.safe.connect.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.CommonDialog;
import com.qihoo.safe.connect.common.ScrollInterfacedListView;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.DeviceManager;
import com.qihoo.safe.connect.task.BaseTaskFunc;
import com.qihoo.safe.connect.task.FullCheckState;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import qh.connect.adm.TsPayload;

@SuppressWarnings("ConstantConditions")
public class ActionDetailActivity extends Activity implements View.OnClickListener {
    /**
     * Category being shown; it chooses which scanResult list, id getter, unit text and *Selected
     * flag every switch below uses.
     */
    private BaseTaskFunc.TaskType taskType;

    private UiUtils.ItemHolder itemHolder = new UiUtils.ItemHolder();
    private CheckBox selectAllCheck;

    private DeviceInfo device;

    private FullCheckState scanResult = null;
    private ActionAdapter adapter;
    private View iconBg;
    private View icon;
    /**
     * One entry per adapter position, where true means selected, i.e. the item's id is absent from
     * scanResult.ignoreIds. The same array object is handed to the adapter, so writes here show
     * after the next redraw.
     */
    private boolean[] checkedStates = null;
    /**
     * Number of selected items, or for trash the summed size of the selected items, as shown in
     * the header.
     */
    private long selectedTotal = 0;
    private Context context;
    /**
     * Copy of scanResult.ignoreIds taken in onCreate, used by onBackPressed to undo the edits made
     * on this screen.
     */
    private List<String> ignoredIds = new ArrayList<String>();


    /**
     * Receives messages from the device manager. Code 13 shows a non-cancelable dialog whose OK
     * button ends the screen with result code 1000; for other codes the callback returns false and
     * does not handle them.
     */
    private Handler handler = new ConnectApplication.DialogHandler(this, new ConnectApplication.MessageCallback() {
        @Override
        public boolean intercept(Message msg) {
            switch (msg.what) {
                case 13:
                    final CommonDialog dialog = new CommonDialog(ActionDetailActivity.this);
                    dialog.setTitle(null)
                            .setContent(getString(R.string.ts_release_control))
                            .setPositiveText(getString(R.string.ok_text))
                            .setPositiveListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                    setResult(1000);
                                    finish();
                                }
                            }).setCancelable(false);
                    dialog.show();

                    return true;

            }
            return false;
        }
    });

    private View titleView;
    private View titleShadow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_action_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);

        context = this;

        // get connect uid and item type
        String uid = null;
        taskType = BaseTaskFunc.TaskType.NOTHING_TASK;
        // Without extras the type stays NOTHING_TASK, and a missing EXTRA_ITEM_TYPE reads as 0,
        // which selects ALL_TASKS[0].
        Bundle b = getIntent().getExtras();
        if (b != null) {
            uid = b.getString("EXTRA_DEVICE_UID");
            taskType = BaseTaskFunc.TaskType.ALL_TASKS[b.getInt("EXTRA_ITEM_TYPE")];
        }

        // This exit and the title-bar exit both happen before the listener is registered; the
        // scan-result exit below comes after it, so onDestroy unregisters in that case.
        if (uid == null || AppState.getInstance().deviceManager == null) {
            setResult(-1);
            finish();
            return;
        }

        // get device
        device = AppState.getInstance().deviceManager.getDevice(uid);
        // A false return is treated as the device having been removed: a toast is shown and the
        // screen closes.
        if (!UiUtils.setupDeviceTitleBar(this, getString(R.string.action_detail_activity_title), device)) {
            Toast.makeText(
                    AppState.getInstance().application,
                    AppState.getInstance().application.getString(
                            R.string.error_response_removed_device),
                    Toast.LENGTH_SHORT).show();
            setResult(-1);
            finish();
            return;
        }

        // Registered with NORMAL priority so that handler receives this device's messages;
        // onDestroy removes the registration.
        AppState.getInstance().deviceManager.registerListener(uid, this, handler,
                DeviceManager.ListenerPriority.NORMAL);

        // Selection changes below are written into the object this call returns.
        scanResult = (FullCheckState) AppState.getInstance().connectionController.getTaskResult(ActionController.ActionType.PCSAFE_FULL_CHECK, device);
        if (scanResult == null) {
            Logger.error("Connect.ActionDetailActivity", "Null ResultContainer");
            setResult(-1);
            finish();
            return;
        }
        // Copied so that later edits to scanResult.ignoreIds do not alter the snapshot.
        if (scanResult.ignoreIds != null) {
            ignoredIds = new ArrayList<String>(scanResult.ignoreIds);
        }
        logIgnored();

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.getInstance().pushController.trackPage(this, "Screen_Selection");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }

    /**
     * device is set only after the extras check passes, so screens that exit before that point
     * skip unregistering.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(device != null) {
            AppState.getInstance().deviceManager.unregisterListener(device.getUid(), this);
        }
    }

    private void initViews() {
        titleView = findViewById(R.id.action_item_title);
        titleShadow = findViewById(R.id.action_title_shadow);
        iconBg = titleView.findViewById(R.id.action_icon_bg);
        icon = iconBg.findViewById(R.id.action_icon);
        selectAllCheck = (CheckBox) titleView.findViewById(R.id.action_item_check);

        // List
        List<Object> in = new ArrayList<Object>();
        // Only the list for taskType is shown. A null list or any other type leaves it empty, so
        // no adapter or checkedStates is created and the header total stays 0.
        switch (taskType) {
            case SPEEDUP_TASK:
                if (scanResult.speedupItems != null) {
                    in.addAll(scanResult.speedupItems);
                }
                break;
            case SCAN_VIRUS_TASK:
                if (scanResult.malwareItems != null) {
                    in.addAll(scanResult.malwareItems);
                }
                break;
            case TRASH_TASK:
                if (scanResult.trashItems != null) {
                    in.addAll(scanResult.trashItems);
                }
                break;
            default:
                break;
        }

        UiUtils.TouchFeedback touchFeedback = new UiUtils.TouchFeedback();
        TextView doneBtn = (TextView) findViewById(R.id.action_item_selected_done_btn);
        doneBtn.setOnTouchListener(touchFeedback);
        doneBtn.setOnClickListener(this);

        titleView.setOnClickListener(this);

        if (in.size() > 0) {
            ScrollInterfacedListView list = (ScrollInterfacedListView) findViewById(R.id.action_item_list);
            // The adapter must exist before the loop below, because getItemId reads items through
            // it and returns null otherwise.
            adapter = new ActionAdapter(context, in, taskType);
            checkedStates = new boolean[in.size()];
            for (int i = 0; i < in.size(); i++) {
                String itemId = getItemId(i);
                // An item starts checked unless its id is already ignored; for example, with ids
                // a, b and c and ignoreIds {b}, the states are true, false, true.
                checkedStates[i] = !(scanResult.ignoreIds != null && scanResult.ignoreIds.contains(itemId));
            }
            recountSelected();
            adapter.setCheckedStates(checkedStates);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A click toggles the stored state, mirrors it onto the row's checkbox and
                    // into ignoreIds, then refreshes the header. Unchecking any row clears
                    // select-all, and checking the last unchecked row sets it.
                    if (position < checkedStates.length) {
                        checkedStates[position] = !checkedStates[position];
                        CheckBox cb = (CheckBox) view.findViewById(R.id.action_item_check);
                        cb.setChecked(checkedStates[position]);
                        setItemChecked(position, cb.isChecked());
                        recountSelected();
                        Logger.debug("Connect.ActionDetailActivity", "count: " + selectedTotal);
                        updateCountView(itemHolder, selectedTotal);
                        if (!checkedStates[position]) {
                            selectAllCheck.setChecked(false);
                        } else if (isAllChecked()) {
                            selectAllCheck.setChecked(true);
                        }
                    }
                }
            });
        }

        // Runs after recountSelected so the header starts with the initial total, and it runs in
        // every case, even with an empty list.
        bindItemView(titleView, itemHolder, selectedTotal);
    }

    /**
     * Returns false when there is no list at all, so an empty category never reports all checked.
     */
    private boolean isAllChecked() {
        if (checkedStates != null) {
            for (int i = 0; i < checkedStates.length; i++) {
                if (!checkedStates[i])
                    return false;
            }
            return true;
        } else
            return false;
    }

    /**
     * Creates ignoreIds on first use. Unchecking adds the item's id and checking removes it; being
     * a set, it holds each id at most once.
     */
    private void setItemChecked(int position, boolean checked) {
        if (scanResult.ignoreIds == null) {
            scanResult.ignoreIds = new HashSet<String>();
        }
        String id = getItemId(position);
        if (!checked) {
            scanResult.ignoreIds.add(id);
        } else {
            scanResult.ignoreIds.remove(id);
        }
    }

    /**
     * Speed-up and malware show the value as a plain count with their own unit text; trash passes
     * it to UiUtils.formatSize, which returns the number and the unit as a pair.
     */
    private void updateCountView(UiUtils.ItemHolder holder, long in) {
        switch (taskType) {
            case SPEEDUP_TASK:
                long count = in;
                holder.countView.setText(String.valueOf(count));
                holder.unitView.setText(getString(R.string.items_text));
                break;
            case SCAN_VIRUS_TASK:
                long virusCount = in;
                holder.countView.setText(String.valueOf(virusCount));
                holder.unitView.setText(getString(R.string.threat_text));
                break;
            case TRASH_TASK:
                long trashSize = in;
                Pair<String, String> formatSize = UiUtils.formatSize(trashSize, 0);
                holder.countView.setText(formatSize.first);
                holder.unitView.setText(formatSize.second);
                break;
            default:
                break;
        }
        // Whatever the type, the header shows the warning background, with the count layout
        // visible and the status text hidden.
        UiUtils.setBackground(holder.iconBackground, ContextCompat.getDrawable(this, R.drawable.icon_status_warring_bkg));
        holder.countLayout.setVisibility(View.VISIBLE);
        holder.statusView.setVisibility(View.GONE);
    }

    /**
     * Caches the header's views in holder for later updateCountView calls and sets the icon and
     * title for the category. Select-all is set from the stored *Selected flag, not from the item
     * states.
     */
    private void bindItemView(View view, UiUtils.ItemHolder holder, long in) {
        view.setBackgroundColor(Color.WHITE);
        holder.progressView = (ImageView) view.findViewById(R.id.action_scanning_progress);
        holder.progressView.setVisibility(View.GONE);

        holder.statusView = (TextView) view.findViewById(R.id.action_item_status);
        holder.countLayout = (LinearLayout) view.findViewById(R.id.action_item_count_layout);
        holder.iconBackground = (RelativeLayout) view.findViewById(R.id.action_icon_bg);

        holder.unitView = (TextView) view.findViewById(R.id.action_item_unit);
        holder.countView = (TextView) view.findViewById(R.id.action_item_count);
        holder.progressView.setVisibility(View.GONE);
        boolean enabled = false;
        ImageView mainIconView = (ImageView) view.findViewById(R.id.action_icon);
        TextView mainNameView = (TextView) view.findViewById(R.id.action_item_name);
        switch (taskType) {
            case SPEEDUP_TASK:
                mainIconView.setImageDrawable(IconFont.createSmallIcon(context, R.string.ic_speed_up, ContextCompat.getColor(context, R.color.colorIconDefault)));
                mainNameView.setText(getString(R.string.device_action_speedup_topic));
                enabled = scanResult.speedupSelected;
                break;
            case SCAN_VIRUS_TASK:
                mainIconView.setImageDrawable(IconFont.createSmallIcon(context, R.string.ic_virus_scan, ContextCompat.getColor(context, R.color.colorIconDefault)));
                mainNameView.setText(getString(R.string.device_action_virus_topic));
                enabled = scanResult.malwareSelected;
                break;
            case TRASH_TASK:
                mainIconView.setImageDrawable(IconFont.createSmallIcon(context, R.string.ic_clean_up, ContextCompat.getColor(context, R.color.colorIconDefault)));
                mainNameView.setText(getString(R.string.device_action_clean_up_topic));
                enabled = scanResult.trashSelected;
                break;
        }
        selectAllCheck.setChecked(enabled);

        updateCountView(holder, in);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_action_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void logIgnored() {
        if (scanResult.ignoreIds != null) {
            Logger.info("Connect.ActionDetailActivity", "ignore (" + scanResult.ignoreIds.size() + ") " + Arrays.toString(scanResult.ignoreIds.toArray()));
        }
    }

    /**
     * Leaving with back discards this screen's edits by refilling ignoreIds from the snapshot
     * taken in onCreate. If the set was null at that time, setItemChecked may have created it
     * since, and it is emptied here. The done button skips this step, so its edits stay.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.info("Connect.ActionDetailActivity", "onBackPressed");
        if (scanResult.ignoreIds != null) {
            scanResult.ignoreIds.clear();
            for (String id :
                    ignoredIds) {
                scanResult.ignoreIds.add(id);
            }
        }
        logIgnored();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Commits the select-all state into the category's *Selected flag and keeps the
            // per-item ignoreIds edits, then finishes with RESULT_OK.
            case R.id.action_item_selected_done_btn:
                setResult(RESULT_OK);
                setTaskChecked(selectAllCheck.isChecked());
                setResult(Activity.RESULT_OK);
                finish();
                logIgnored();
                break;
            case R.id.action_item_title:
                // select/deselect all switch
                AppState.getInstance().pushController.trackEvent(context, "Selection", "All");
                // The header toggles select-all and applies that state to every item, rewriting
                // ignoreIds. It then recounts and redraws the list from the shared array.
                boolean newState = !selectAllCheck.isChecked();
                selectAllCheck.setChecked(newState);
                if (checkedStates != null) {
                    for (int i = 0; i < checkedStates.length; i++) {
                        checkedStates[i] = selectAllCheck.isChecked();
                        setItemChecked(i, checkedStates[i]);
                    }
                }
                recountSelected();
                updateCountView(itemHolder, selectedTotal);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Other types change nothing.
     */
    private void setTaskChecked(boolean checked) {
        switch (taskType) {
            case SPEEDUP_TASK:
                scanResult.speedupSelected = checked;
                break;
            case SCAN_VIRUS_TASK:
                scanResult.malwareSelected = checked;
                break;
            case TRASH_TASK:
                scanResult.trashSelected = checked;
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when the adapter is missing, the position is past the end, or the type has no
     * id getter; the getter's name differs for speed-up items.
     */
    @SuppressWarnings("ConstantConditions")
    private String getItemId(int position) {
        String id = null;
        if (adapter != null && position < adapter.getCount()) {
            switch (taskType) {
                case SPEEDUP_TASK:
                    id = ((TsPayload.SpeedupItem) adapter.getItem(position)).getID();
                    break;
                case SCAN_VIRUS_TASK:
                    id = ((TsPayload.MalwareItem) adapter.getItem(position)).getId();
                    break;
                case TRASH_TASK:
                    id = ((TsPayload.TrashItem) adapter.getItem(position)).getId();
                    break;
            }
        }
        return id;
    }

    /**
     * Rebuilds the total from scratch on each call. For trash it sums the sizes of the checked
     * items, so checked sizes of 100 and 250 give 350. Other types add 1 per checked item, so 3
     * items with one unchecked give 2. It reads through adapter, which exists whenever
     * checkedStates does.
     */
    private void recountSelected() {
        selectedTotal = 0;
        if (checkedStates != null) {
            for (int i = 0; i < checkedStates.length; i++) {
                if (checkedStates[i]) {
                    switch (taskType) {
                        case TRASH_TASK:
                            Object item = adapter.getItem(i);
                            selectedTotal += ((TsPayload.TrashItem)adapter.getItem(i)).getSize();
                            break;
                        default:
                            selectedTotal += 1;
                            break;
                    }
                }
            }
        }
    }

    //-------------------------------------------------------
    //-----------Adapter
    //-------------------------------------------------------

    // holder
    private static class ItemViews {
        /**
         * Row views cached in each list row's tag so findViewById is not repeated.
         */
        TextView nameView;
        TextView infoView;
        CheckBox checkBox;
    }

    // adapter for activity list
    public static class ActionAdapter extends ArrayAdapter<Object> {
        /**
         * Holds rows for one category's items; their checked states come from an array owned by
         * the activity.
         */
        private LayoutInflater inflater;
        private boolean[] checkedStates;
        private ActionAdapter self;
        private boolean enabled = true;
        private BaseTaskFunc.TaskType taskType;

        public ActionAdapter(Context context, List<Object> items, BaseTaskFunc.TaskType type) {
            // getView here inflates its own row layout, so the resource id passed to the base
            // class is not used for rows.
            super(context, -1, items);
            inflater = LayoutInflater.from(context);
            self = this;
            taskType = type;
        }

        /**
         * Keeps the caller's array rather than a copy, so the activity's later writes show on the
         * next getView.
         */
        public void setCheckedStates(boolean[] states) {
            checkedStates = states;
        }

        /**
         * When false, hides the checkboxes and makes rows non-clickable through isEnabled; it then
         * redraws the list.
         */
        public void setEnabledState(boolean state) {
            enabled = state;
            notifyDataSetChanged();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // get data
            Object obj = getItem(position);
            ItemViews holder = null;

            // hold view
            if (convertView == null || convertView.getTag() == null) {
                holder = new ItemViews();
                convertView = inflater.inflate(R.layout.action_list_item, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.action_item_name);
                holder.infoView = (TextView) convertView.findViewById(R.id.action_item_more_info_text);

                holder.checkBox = (CheckBox) convertView.findViewById(R.id.action_item_check);
                convertView.setTag(holder);
            } else {
                holder = (ItemViews) convertView.getTag();
            }
            if (enabled) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the checkbox's space so the row layout does not shift.
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
            // Positions past the end of the array, or rows with no array at all, show as
            // unchecked.
            if (checkedStates != null && position < checkedStates.length)
                holder.checkBox.setChecked(checkedStates[position]);
            else
                holder.checkBox.setChecked(false);
            // set name and info
            switch (taskType) {
                case SPEEDUP_TASK:
                    TsPayload.SpeedupItem item = (TsPayload.SpeedupItem) obj;
                    holder.nameView.setText(item.getName());
                    holder.infoView.setVisibility(View.GONE);
                    break;
                case SCAN_VIRUS_TASK:
                    TsPayload.MalwareItem malwareItem = (TsPayload.MalwareItem) obj;
                    holder.nameView.setText(malwareItem.getPath());
                    holder.infoView.setVisibility(View.GONE);
                    break;
                case TRASH_TASK:
                    TsPayload.TrashItem trashItem = (TsPayload.TrashItem) obj;
                    holder.nameView.setText(trashItem.getName());
                    Pair<String, String> formatSize = UiUtils.formatSize(trashItem.getSize(), 0);
                    holder.infoView.setText(formatSize.first + " " + formatSize.second);
                    holder.infoView.setVisibility(View.VISIBLE);
                    break;
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return enabled;
        }
    }
}
