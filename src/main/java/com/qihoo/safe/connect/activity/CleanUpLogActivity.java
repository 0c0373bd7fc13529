/*
 * Shows the cleanup results carried by one device message as a sectioned list. onCreate reads the
 * device uid, date, JSON content and message type from the intent extras. If the uid or date is
 * missing, or there is no scan controller, it sends an error toast through the handler and
 * finishes. Otherwise it registers a device listener, which onDestroy removes. buildLogItems
 * flattens the message into LogItem rows: a start-time section first, then sections parsed from
 * the content according to the type. LogItemAdapter draws TITLE rows with a header layout and all
 * other rows with a reusable key/value item layout.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.CleanupLogItemLayout;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.DeviceManager;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import qh.connect.adm.TsPayload;

/**
 * Displays the cleanup log of a device message.
 */
public class CleanUpLogActivity extends Activity {
    /**
     * Set to this in onCreate; buildLogItems and the adapter use it to load strings and layouts.
     */
    private Context context;
    private final String logTag = "Connect.CleanUpLogActivity";
    /**
     * Taken from the extras. While it is null no listener has been registered, so onDestroy skips
     * unregistering.
     */
    private String deviceUid = null;

    /**
     * One list row. The type picks the rendering: TITLE shows name as a header, ONLY_KEY shows
     * name and path as bare labels, and other kinds show name, path and action as key/value pairs.
     */
    private static class LogItem {
        public String name = null;
        public String path = null;
        public String action = null;
        public ItemKind type = null;
    }

    /**
     * View holder for a content row, stored as the row view's tag so that a recycled view skips
     * the findViewById lookups.
     */
    private class ItemViews {
        public CleanupLogItemLayout nameView;
        public CleanupLogItemLayout pathView;
        public CleanupLogItemLayout actionView;
        public View dividerView;
    }

    private class LogItemAdapter extends ArrayAdapter<LogItem> {
        private LayoutInflater inflater;

        public LogItemAdapter(Context context, List<LogItem> items) {
            // getView inflates its own layouts and never defers to the superclass, so no layout
            // resource id is needed here.
            super(context, -1, items);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LogItem item = getItem(position);

            // Header views are inflated every time and never tagged. A recycled header that later
            // reaches the else branch has a null tag, so it is replaced with a fresh item layout.
            if (item.type == ItemKind.TITLE) {
                convertView = inflater.inflate(R.layout.cleanup_log_list_header, parent, false);
                TextView headerTv = (TextView)convertView.findViewById(R.id.log_item_header);
                headerTv.setText(item.name);
            } else {
                ItemViews itemViews;
                if (convertView == null || convertView.getTag() == null) {
                    itemViews = new ItemViews();
                    convertView = inflater.inflate(R.layout.cleanup_log_list_item, parent, false);

                    itemViews.nameView = (CleanupLogItemLayout) convertView.findViewById(R.id.log_item_name);
                    itemViews.pathView = (CleanupLogItemLayout) convertView.findViewById(R.id.log_item_path);
                    itemViews.actionView = (CleanupLogItemLayout) convertView.findViewById(R.id.log_item_action);
                    itemViews.dividerView = convertView.findViewById(R.id.log_item_divider);

                    convertView.setTag(itemViews);
                    // Default keys are set when the row view is inflated and again for content
                    // rows. An ONLY_KEY row overwrites the name and path keys with its own text.
                    itemViews.nameView.setKey(getString(R.string.name_text));
                    itemViews.pathView.setKey(getString(R.string.path_text));
                    itemViews.actionView.setKey(getString(R.string.action_text));
                } else {
                    itemViews = (ItemViews)convertView.getTag();
                }

                // TITLE rows never get here. ONLY_KEY has its own branch, and CONTENT or any other
                // kind takes the default branch.
                switch (item.type) {
                    // The key text is replaced with the row's own text. For the start-time row,
                    // the date goes in the name key and the time plus zone goes in the path key.
                    // Visibility is set explicitly because a recycled view may have hidden these
                    // fields.
                    case ONLY_KEY:
                        itemViews.nameView.setOnlyKey(true);
                        itemViews.nameView.setVisibility(View.VISIBLE);
                        itemViews.pathView.setOnlyKey(true);
                        itemViews.nameView.setKey(item.name);
                        itemViews.pathView.setKey(item.path);
                        itemViews.pathView.setVisibility(View.VISIBLE);
                        itemViews.actionView.setVisibility(View.GONE);
                        break;
                    default:
                        // The only-key flags and default keys are reset here because the view may
                        // be recycled from an ONLY_KEY row that overwrote them.
                        itemViews.nameView.setOnlyKey(false);
                        itemViews.pathView.setOnlyKey(false);
                        itemViews.actionView.setOnlyKey(false);
                        itemViews.nameView.setKey(getString(R.string.name_text));
                        itemViews.pathView.setKey(getString(R.string.path_text));
                        // Name takes precedence. With a name, the path is shown below it when
                        // present. With no name, the path moves into the name field. With neither,
                        // both are hidden. For example, speedup rows pass a null path, so only the
                        // name line appears.
                        if ((item.name != null) && (!item.name.isEmpty())) {
                            itemViews.nameView.setValue(item.name);
                            itemViews.nameView.setVisibility(View.VISIBLE);
                            if ((item.path != null) && (!item.path.isEmpty())) {
                                itemViews.pathView.setValue(item.path);
                                itemViews.pathView.setVisibility(View.VISIBLE);
                            } else {
                                itemViews.pathView.setVisibility(View.GONE);
                            }
                        } else {
                            // display path when no name
                            if ((item.path != null) && (!item.path.isEmpty())) {
                                itemViews.nameView.setValue(item.path);
                                itemViews.nameView.setVisibility(View.VISIBLE);
                                itemViews.pathView.setVisibility(View.GONE);
                            } else {
                                itemViews.nameView.setVisibility(View.GONE);
                                itemViews.pathView.setVisibility(View.GONE);
                            }
                        }
                        // Only null hides the action, and ONLY_KEY rows are always created with a
                        // null action. An empty string would still show the action field.
                        if (item.action != null) {
                            itemViews.actionView.setValue(item.action);
                            itemViews.actionView.setVisibility(View.VISIBLE);
                        } else {
                            itemViews.actionView.setVisibility(View.GONE);
                        }
                        break;
                }

                // hide divider before a section title
                if ((position < (getCount()-1)) && (getItem(position+1).type == ItemKind.TITLE)) {
                    itemViews.dividerView.setVisibility(View.GONE);
                } else {
                    itemViews.dividerView.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to set window title bar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // requestWindowFeature must be called before setContentView, and setFeatureInt after it,
        // for the custom title to apply.
        setContentView(R.layout.activity_clean_up_log);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);
        context = this;

        String messageContent_ = null;
        long messageDate_ = 0;
        // This default is used when there are no extras, and it is also the fallback passed to
        // fromValue when the type extra is absent.
        MessageManager.MessageType messageType_ = MessageManager.MessageType.CLEAN_RESULT_MSG;
        String name;

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            deviceUid = extras.getString("EXTRA_DEVICE_UID", null);
            // A date of 0 marks a missing date and makes the guard below reject the request.
            messageDate_ = extras.getLong("extra_message_date", 0);
            messageContent_ = extras.getString("extra_message_content", null);
            messageType_ = MessageManager.MessageType.fromValue(extras.getInt("extra_message_type",
                    MessageManager.MessageType.CLEAN_RESULT_MSG.getValue()));
        }

        // Any missing input ends the activity before anything is built. The return keeps the rest
        // of onCreate from running after finish.
        if ((deviceUid == null) ||
                (messageDate_ == 0) ||
                (AppState.getInstance().scanController == null)
                ) {
            // The error text goes in obj and is sent to handler under the TOAST_MSG code.
            Message message = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
            message.obj = getString(R.string.cleanup_log_not_found_error);
            handler.sendMessage(message);
            Logger.warn(logTag, "onCreate(), warning toast: " + message.obj);
            finish();
            return;
        } else {
            // Registered with the same handler that posts toasts; onDestroy unregisters it with
            // deviceUid.
            AppState.getInstance().deviceManager.registerListener(deviceUid, this, handler,
                    DeviceManager.ListenerPriority.NORMAL);
        }

        // The message is rebuilt from the extras alone; only its date, content and type feed
        // buildLogItems.
        MessageManager.DeviceMessage deviceMessage = new MessageManager.DeviceMessage();
        deviceMessage.date = messageDate_;
        deviceMessage.content = messageContent_;
        deviceMessage.type = messageType_;
        List<LogItem> logItemList = buildLogItems(deviceMessage);
        showLogItems(logItemList);

        DeviceInfo deviceInfo = AppState.getInstance().deviceManager.getDevice(deviceUid);
        // When UiUtils.setTitleBar returns false, the removed-device error is shown and the
        // activity finishes after the list has already been set.
        if (!UiUtils.setTitleBar(this, getString(R.string.cleanup_log_activity_title), deviceInfo)) {
            name = AppState.getInstance().application.getString(R.string.error_response_removed_device);
            Toast.makeText(AppState.getInstance().application, name, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name is tracked on every resume, and onPause ends the session with
        // reportSession.
        AppState.getInstance().pushController.trackPage(this, "Screen_Report");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deviceUid != null) {
            AppState.getInstance().deviceManager.unregisterListener(deviceUid, this);
        }
    }

    private void showLogItems(List<LogItem> logItemList) {
        ListView lv = (ListView) findViewById(R.id.cleanup_log_listview);
        ArrayAdapter<LogItem> adapter = new LogItemAdapter(context, logItemList);
        lv.setAdapter(adapter);
    }

    // Display log content from Message.Construct the list to be displayed
    // based on different
    // message
    private List<LogItem> buildLogItems(MessageManager.DeviceMessage message) {
        List<LogItem> logItemList = new ArrayList<LogItem>();
        if (message != null) {
            LogItem startTimeLogItem = new LogItem();
            startTimeLogItem.type = ItemKind.TITLE;
            startTimeLogItem.name = context.getString(R.string.start_time_text);
            logItemList.add(startTimeLogItem);

            LogItem startLogItem = new LogItem();
            startLogItem.type = ItemKind.ONLY_KEY;
            // name holds the date as yyyy-MM-dd, and path holds the time followed by the default
            // zone's long standard-time name, since daylight is passed as false.
            Date date = new Date(message.date);
            startLogItem.name = DateFormat.format("yyyy-MM-dd", date).toString();
            startLogItem.path = DateFormat.format("kk:mm:ss", date).toString() + " ("
                    + TimeZone.getDefault().getDisplayName(false, TimeZone.LONG) + ")";
            logItemList.add(startLogItem);

            // Only VIRUS_CLEAN_RESULT is parsed as VirusScan JSON. Every other type, including the
            // default CLEAN_RESULT_MSG, is parsed as Examination JSON.
            switch (message.type) {
            case VIRUS_CLEAN_RESULT:
                // add virus data
                if (message.content == null) {
                    logItemList.add(createTitleItem(context.getString(R.string.virus_scan_text)));
                    logItemList.add(createLogItem(ItemKind.ONLY_KEY, context.getString(R.string.item_none), null, null));
                } else {
                    // firstly add virus scan result
                    TsPayload.VirusScan.CleanResult cleanResult = JsonHelper.VirusScanJson.fromJson(message.content);
                    // With parsed content and zero malwares, no virus section is added at all, so
                    // only the start-time rows remain.
                    if (cleanResult.getMalwaresCount() > 0) {
                        logItemList.add(createTitleItem(context.getString(R.string.virus_scan_text)));
                        for (TsPayload.VirusScan.CleanResult.MalwareResult item : cleanResult.getMalwaresList()) {
                            // show path action
                            logItemList.add(createLogItem(ItemKind.CONTENT, item.getItem().getDescription(),
                                                item.getItem().getPath(), examCleanFlagText(item.getCleanFlag())));
                        }
                    }
                }
                break;
            default:
                // firstly add startup items data
                if (message.content == null) {
                    // With no content, placeholder sections are added: boot speed, then virus scan
                    // unless the device is unknown or is a PCWS product, then junk files. If
                    // getDevice returns null, the virus section is omitted.
                    logItemList.add(createTitleItem(context.getString(R.string.bootup_speed_text)));
                    logItemList.add(createLogItem(ItemKind.ONLY_KEY, context.getString(R.string.item_none), null, null));

                    // add virus data
                    DeviceInfo deviceInfo = AppState.getInstance().deviceManager.getDevice(deviceUid);
                    if ((deviceInfo != null) && (deviceInfo.getProduct() != DeviceInfo.Product.PRODUCT_PCWS)) {
                        logItemList.add(createTitleItem(context.getString(R.string.virus_scan_text)));
                        logItemList.add(createLogItem(ItemKind.ONLY_KEY, context.getString(R.string.item_none), null, null));
                    }

                    // add junk data
                    logItemList.add(createTitleItem(context.getString(R.string.junk_file_text)));
                    logItemList.add(createLogItem(ItemKind.ONLY_KEY, context.getString(R.string.item_none), null, null));
                } else {
                    // firstly add startup items data
                    TsPayload.Examination.CleanResult cleanResult = JsonHelper.ExaminationJson.fromJson(message.content);
                    // Each section is added only when it has entries. Unlike the null-content
                    // case, empty sections get no none placeholder, so an all-empty result shows
                    // only the start time.
                    if (cleanResult.getSpeedupsCount() > 0) {
                        logItemList.add(createTitleItem(context.getString(R.string.bootup_speed_text)));
                        for (TsPayload.Examination.CleanResult.Speedup item : cleanResult.getSpeedupsList()) {
                            // hide path action
                            logItemList.add(createLogItem(ItemKind.CONTENT, item.getItem().getName(),
                                    null, examCleanFlagText(item.getCleanFlag())));
                        }
                    }

                    // then add virus data
                    if (cleanResult.getMalwaresCount() > 0) {
                        logItemList.add(createTitleItem(context.getString(R.string.virus_scan_text)));
                        for (TsPayload.Examination.CleanResult.Malware item : cleanResult.getMalwaresList()) {
                            // show path action
                            logItemList.add(createLogItem(ItemKind.CONTENT, item.getItem().getDescription(),
                                    item.getItem().getPath(), examCleanFlagText(item.getCleanFlag())));
                        }
                    }

                    // add junk data
                    if (cleanResult.getTrashes().getSize() > 0) {
                        logItemList.add(createTitleItem(context.getString(R.string.junk_file_text)));
                        final Pair sizePair = UiUtils.formatSize(
                                cleanResult.getTrashes().getSize(), 0);
                        logItemList.add(createLogItem(ItemKind.ONLY_KEY,
                                String.format(context.getString(R.string.found_junk_file_text),
                                        sizePair.first, sizePair.second),
                                null, null));
                    }
                }
            }
        }
        return logItemList;
    }
    /**
     * Only the type and name are set; path and action stay null, and getView reads only the name
     * for titles.
     */
    private LogItem createTitleItem(String title) {
        LogItem logItem = new LogItem();
        logItem.type = ItemKind.TITLE;
        logItem.name = title;
        return logItem;
    }
    private LogItem createLogItem(ItemKind type, String name, String path, String action) {
        LogItem logItem = new LogItem();
        logItem.type = type;
        logItem.name = name;
        logItem.path = path;
        logItem.action = action;
        return logItem;
    }

    /**
     * Field initializers run at construction, so handler exists before onCreate uses it for the
     * guard toast and the listener registration.
     */
    private Handler handler = new ConnectApplication.DialogHandler(this, null);

    // Kind of a row in the log list
    enum ItemKind {
        /**
         * getView branches only on TITLE and ONLY_KEY, and any other kind is drawn as a content
         * row.
         */
        CONTENT, HIPS_CONTENT, TITLE, ONLY_KEY
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_clean_up_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here with no further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Examination flags map CLEANED and IGNORED to their texts, and every other value maps to the
     * unknown text.
     */
    private String examCleanFlagText(TsPayload.Examination.CleanResult.CleanFlag flag) {
        String result;
        switch (flag) {
            case CLEANED:
                result = getString(R.string.report_cleaned_text);
                break;
            case IGNORED:
                result = getString(R.string.report_ignored_text);
                break;
            default:
                result = getString(R.string.report_unknown_text);
                break;
        }
        return result;
    }

    /**
     * The overload is chosen by the flag's static type. Virus-scan flags add failure and restart
     * texts, while RESULT_NONE and unlisted values map to unknown.
     */
    private String examCleanFlagText(TsPayload.VirusScan.CleanResult.CleanFlag flag) {
        String result;
        switch (flag) {
            case RESULT_SUCCESS:
                result = getString(R.string.report_cleaned_text);
                break;
            case RESULT_IGNORED:
                result = getString(R.string.report_ignored_text);
                break;
            case RESULT_NONE:
                result = getString(R.string.report_unknown_text);
                break;
            case RESULT_FAIL:
                result = getString(R.string.report_cleaned_fail);
                break;
            case RESULT_RESTART_COMPUTER:
                result = getString(R.string.report_cleaned_restart);
                break;
            default:
                result = getString(R.string.report_unknown_text);
                break;
        }
        return result;
    }
}
