/*
 * Shows the message history of one remote device as a chat-style list and lets the user leave a
 * text note or request a screenshot from it. onCreate reads the device uid from the intent,
 * resolves the device, registers for its events and calls setupMessageList. setupMessageList wires
 * the input controls and builds a MessageAdapter from buildMessageItems, which turns the stored
 * messages into date headers plus entries; the adapter binds each entry by its MessageType. The
 * background callbacks shown post UPDATE_* codes to the shared handler, whose intercept method
 * refreshes the capture button, marks messages read and swaps in rebuilt rows. The screenshot
 * timeout listener is added in setupMessageList and removed in onDestroy.
 */
package com.qihoo.safe.connect.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectActivity;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.MessageDetailView;
import com.qihoo.safe.connect.common.NotificationDialog;
import com.qihoo.safe.connect.common.ScrollInterfacedListView;
import com.qihoo.safe.connect.common.text.TextIconDrawable;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.DeviceManager;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.MessageManager.DeviceMessage;
import com.qihoo.safe.connect.controller.MessageManager.MessageType;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.task.BaseTaskFunc;
import com.qihoo.safe.connect.task.ScreenshotTask;
import com.qihoo.safe.connect.task.TextMessageTask;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.ImageLoaderHelper;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import qh.connect.adm.TsPayload;

/**
 * 消息界面。
 */
public class MessageActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Codes dispatched by the handler's intercept method. SHOW_WARNING_TOAST is posted by the send
     * and capture callbacks but is not among the cases in intercept, so it falls to the default
     * branch, which returns false for it.
     */
    private static final int SHOW_WARNING_TOAST = 5;
    private static final int UPDATE_CONNECTION = 8;
    private static final int UPDATE_CONNECTION_BANNER = 10;
    private static final int UPDATE_MESSAGE_CONTENT = 32769;
    private static final int UPDATE_ACTION_BUTTON = 32770;

    /**
     * 消息类型
     */
    enum ItemType {
        NORMAL,
        DATE
    }

    /**
     * 电脑开机速度
     */
    public enum BootGrade {
        FAST,
        NORMAL,
        SLOW
    }

    /**
     * One list row. Rows built by buildMessageItems always have a non-null entry, because date
     * headers get an empty DeviceMessage of their own.
     */
    private static class MessageItem {
        public ItemType type = ItemType.NORMAL;
        public DeviceMessage entry;
    }

    /**
     * View references for one inflated row layout. Date rows fill only rootView and onlyText;
     * local rows leave contentImage unset; remote rows fill every field. bindContent checks
     * imageStatus for null before every use.
     */
    private static class ViewHolder {
        public View rootView;
        public TextView onlyText;
        public ImageView contentImage;
        public TextView dateText;
        public LinearLayout detailLayout;
        public ImageView typeIcon;
        public TextView typeTitle;
        public TextView imageStatus;
        public LinearLayout contentLayout;
    }

    /**
     * One holder per row kind, local, remote and date, picked by obtainHolder from the row's
     * ItemType and message type.
     */
    private static class HolderCache {
        public ViewHolder localHolder;
        public ViewHolder remoteHolder;
        public ViewHolder dateHolder;

        {
            localHolder = null;
            remoteHolder = null;
            dateHolder = null;
        }
    }

    /**
     * Renders rows through obtainHolder and bindContent instead of ArrayAdapter's default view,
     * and restores a chosen scroll position after every data change.
     */
    public class MessageAdapter extends ArrayAdapter<MessageItem> {
        private LayoutInflater inflater;
        /**
         * Despite its name this holds key-column widths, not heights: the first width measured for
         * a message type is stored here and reused for every later row of that type by
         * applyKeyWidths.
         */
        private Map<MessageType, Float> heightCache = new HashMap<>();
        private ListView listView;
        private HolderCache holderCache;
        /**
         * List position applied after each notifyDataSetChanged; updateItems sets it so the
         * viewport stays put or jumps to the newest row.
         */
        private int selectPosition = 0;

        public void setSelectPosition(int selectPosition) {
            this.selectPosition = selectPosition;
        }

        public MessageAdapter(Context context, List<MessageItem> list, ListView listView) {
            // The -1 layout resource is never inflated, because getView is overridden and inflates
            // its own layouts via obtainHolder.
            super(context, -1, list);
            inflater = LayoutInflater.from(context);
            this.listView = listView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            listView.setSelection(selectPosition);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // 处理对象
            final MessageItem item = getItem(position);
            // Rows are spaced 6dp apart, or 12dp when the previous row is a normal row on the
            // other side. Example: a LEAVE_NOTE_MSG row (plain, local) followed by a MALWARE_MSG
            // row (remote) gives 12dp; a row right after a date header keeps 6dp because the
            // previous row's type is DATE.
            int paddingTop = UiUtils.dpToPx(context, 6f);
            if (position > 0) {
                MessageItem prev = getItem(position - 1);
                if (prev.type == ItemType.NORMAL && isPlainType(prev.entry.type) != isPlainType(item.entry.type)) {
                    paddingTop = UiUtils.dpToPx(context, 12f);
                }
            }

            ViewHolder holder = obtainHolder(parent, holderCache, item);
            // Only the last row gets a larger 13.3dp bottom padding so it clears the input area;
            // other rows keep the padding from their layout.
            int paddingBottom = holder.rootView.getPaddingBottom();
            if (position == getCount() - 1) {
                paddingBottom = UiUtils.dpToPx(getApplicationContext(), 13.3f);
            }

            // Date rows only set their header text; the padding computed above is applied to
            // normal rows only.
            switch (item.type) {
                case DATE:
                    holder.onlyText.setText(item.entry.content);
                    break;

                case NORMAL:
                    // bindContent returns false only for a TRIGGER_SCREENSHOT row whose holder has
                    // no imageStatus view, and such a row is collapsed rather than shown empty.
                    if (!bindContent(holder, item)) {
                        holder.rootView.setVisibility(View.GONE);
                    } else {
                        holder.rootView.setVisibility(View.VISIBLE);
                        holder.rootView.setPadding(
                                holder.rootView.getPaddingLeft(), paddingTop,
                                holder.rootView.getPaddingRight(), paddingBottom);
                        // Normal rows show the message time under the content, formatted from
                        // entry.date.
                        holder.dateText.setText(UiUtils.formatTime(item.entry.date));
                    }
                    break;

                default:
                    break;
            }

            // 返回
            return holder.rootView;
        }

        /**
         * Chooses the layout by row kind: the date title for DATE rows, the local layout for plain
         * message types and the remote layout for all others, inflating it and looking up its
         * child views when the chosen slot is empty.
         */
        private ViewHolder obtainHolder(ViewGroup parent, HolderCache holderCache, MessageItem item) {
            // Only this local parameter is replaced; the adapter's holderCache field is not
            // assigned here, so while that field is null each call starts from an empty cache and
            // inflates a new row view.
            if (holderCache == null) {
                holderCache = new HolderCache();
            }

            ViewHolder holder = null;

            // 处理对象
            switch (item.type) {
                case DATE:
                    if (holderCache.dateHolder == null) {
                        holderCache.dateHolder = new ViewHolder();
                        holderCache.dateHolder.rootView = inflater.inflate(R.layout.message_date_title, parent, false);
                        holderCache.dateHolder.onlyText = (TextView) holderCache.dateHolder.rootView.findViewById(R.id.message_date_title);
                        holderCache.dateHolder.dateText = null;
                    }
                    holder = holderCache.dateHolder;
                    break;

                case NORMAL:
                    // THUMBNAIL_MSG is not a plain type, so it always gets the remote layout, the
                    // only one whose contentImage is looked up; loadThumbnail depends on that.
                    if (isPlainType(item.entry.type)) {
                        if (holderCache.localHolder == null) {
                            holderCache.localHolder = new ViewHolder();
                            holderCache.localHolder.rootView = inflater.inflate(R.layout.message_from_local, parent, false);
                            holderCache.localHolder.onlyText = (TextView) holderCache.localHolder.rootView.findViewById(R.id.local_message_only_text);
                            holderCache.localHolder.dateText = (TextView) holderCache.localHolder.rootView.findViewById(R.id.local_message_date);
                            holderCache.localHolder.detailLayout = (LinearLayout) holderCache.localHolder.rootView.findViewById(R.id.local_message_detail_layout);
                            holderCache.localHolder.typeTitle = (TextView) holderCache.localHolder.rootView.findViewById(R.id.local_message_type_title);
                            holderCache.localHolder.typeIcon = (ImageView) holderCache.localHolder.rootView.findViewById(R.id.local_message_type_icon);
                            holderCache.localHolder.contentLayout = (LinearLayout) holderCache.localHolder.rootView.findViewById(R.id.local_message_content_layout);
                            holderCache.localHolder.imageStatus = (TextView) holderCache.localHolder.rootView.findViewById(R.id.local_message_function_status);
                        }
                        holder = holderCache.localHolder;
                    } else {
                        if (holderCache.remoteHolder == null) {
                            holderCache.remoteHolder = new ViewHolder();
                            holderCache.remoteHolder.rootView = inflater.inflate(R.layout.message_from_remote, parent, false);
                            holderCache.remoteHolder.onlyText = (TextView) holderCache.remoteHolder.rootView.findViewById(R.id.remote_message_only_text);
                            holderCache.remoteHolder.dateText = (TextView) holderCache.remoteHolder.rootView.findViewById(R.id.remote_message_date);
                            holderCache.remoteHolder.contentImage = (ImageView) holderCache.remoteHolder.rootView.findViewById(R.id.remote_message_content_image);
                            holderCache.remoteHolder.detailLayout = (LinearLayout) holderCache.remoteHolder.rootView.findViewById(R.id.remote_message_detail_layout);
                            holderCache.remoteHolder.typeTitle = (TextView) holderCache.remoteHolder.rootView.findViewById(R.id.remote_message_type_title);
                            holderCache.remoteHolder.typeIcon = (ImageView) holderCache.remoteHolder.rootView.findViewById(R.id.remote_message_type_icon);
                            holderCache.remoteHolder.contentLayout = (LinearLayout) holderCache.remoteHolder.rootView.findViewById(R.id.remote_message_content_layout);
                            holderCache.remoteHolder.imageStatus = (TextView) holderCache.remoteHolder.rootView.findViewById(R.id.remote_message_content_image_status);
                            ((ImageView)holderCache.remoteHolder.rootView.findViewById(R.id.remote_message_only_portrait)).setImageDrawable(
                                    IconFont.createSmallIcon(context,
                                            R.string.ic_devices, ContextCompat.getColor(context, android.R.color.white)));
                        }
                        holder = holderCache.remoteHolder;
                    }
                    break;
            }

            return holder;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are never selectable as list items; all interaction goes through the listeners
            // that bindContent and loadThumbnail attach to child views.
            return false;
        }

        /**
         * A null type and the four listed types count as plain: getView then uses the local layout
         * and the padding rule compares rows by this test. Every other type, including all scan
         * results, counts as remote.
         */
        private boolean isPlainType(MessageType type) {
            if (type == null) {
                return true;
            }

            switch (type) {
                case LEAVE_NOTE_MSG:
                case TRIGGER_SCAN_MSG:
                case TRIGGER_SCREENSHOT:
                case UNKNOWN_MSG:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Fills a row for its message type and returns whether it should be visible. Most branches
         * first toggle onlyText, contentLayout and imageStatus, then parse entry.content with the
         * matching JsonHelper parser and add MessageDetailView rows to detailLayout. THUMBNAIL_MSG
         * is delegated to loadThumbnail.
         */
        private boolean bindContent(ViewHolder holder, MessageItem item) {
            // 处理对象
            switch (item.entry.type) {
                case LEAVE_NOTE_MSG:
                    holder.onlyText.setVisibility(View.VISIBLE);
                    holder.contentLayout.setVisibility(View.GONE);
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }

                    // A note's content is a serialized TextMessageTask; a note whose task type is
                    // FAILED_TASK gets errorIcon at its end, spaced by the error padding
                    // dimension.
                    TextMessageTask task = JsonHelper.TextNoteJson.fromJson(item.entry.content);
                    holder.onlyText.setText(task.message);
                    if (task.taskType == BaseTaskFunc.TaskType.FAILED_TASK) {
                        holder.onlyText.setCompoundDrawables(null, null, errorIcon, null);
                        holder.onlyText.setCompoundDrawablePadding(getResources()
                                .getDimensionPixelOffset(R.dimen.message_text_error_padding));
                    } else {
                        // Any other task type gets no end icon and zero padding, whatever the view
                        // showed before.
                        holder.onlyText.setCompoundDrawables(null, null, null, null);
                        holder.onlyText.setCompoundDrawablePadding(0);
                    }
                    return true;

                case TRIGGER_SCREENSHOT:
                    holder.onlyText.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.GONE);
                    if (holder.imageStatus != null) {
                        // Screenshot requests show a status line with the screenshot action's icon
                        // instead of a bubble; the text and color depend on the task type parsed
                        // from content.
                        holder.imageStatus.setVisibility(View.VISIBLE);

                        TextIconDrawable functionIcon = IconFont.createSmallIcon(context, screenshotCommand.getTitleRes(),
                                ContextCompat.getColor(context, R.color.colorKeyText));
                        holder.imageStatus.setCompoundDrawables(functionIcon, null, null, null);
                        holder.imageStatus.setCompoundDrawablePadding(getResources()
                                .getDimensionPixelOffset(R.dimen.message_function_icon_margin_end));

                        StringBuilder builder = new StringBuilder();
                        ScreenshotTask commandInfo = JsonHelper.ScreenshotJson.fromJson(item.entry.content);
                        int textColorId = ContextCompat.getColor(context, R.color.colorEditHintText);

                        // The underline is cleared and the view disabled first, so every state
                        // except WAITING_TASK reads as plain hint-colored text; WAITING_TASK turns
                        // both back on and shows a cancel label in the enabled tab color.
                        holder.imageStatus.setPaintFlags(holder.imageStatus.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        holder.imageStatus.setEnabled(false);
                        // A task type not listed here leaves the builder empty, so the status text
                        // becomes empty but keeps the hint color.
                        switch (commandInfo.taskType) {
                            case WAITING_TASK:
                                builder.append(getString(R.string.cancel_text));
                                textColorId = ContextCompat.getColor(context, R.color.colorTabIconEnabled);

                                holder.imageStatus.setPaintFlags(holder.imageStatus.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                holder.imageStatus.setEnabled(true);
                                break;

                            case FINISH_TASK:
                                builder.append(getString(R.string.succeed_text));
                                break;

                            case CONNECTING_TASK:
                                builder.append(getString(R.string.progress_connecting_text));
                                break;

                            case CANCEL_TASK:
                                builder.append(getString(R.string.canceled_text));
                                break;

                            case FAILED_TASK:
                                builder.append(getString(R.string.report_cleaned_fail));
                                break;

                            case REJECT_TASK:
                                builder.append(getString(R.string.reject_pairing));
                                break;
                        }

                        holder.imageStatus.setText(builder.toString());
                        holder.imageStatus.setTextColor(textColorId);
                        // The row item is the tag that onClick reads; for TRIGGER_SCREENSHOT it
                        // sends STOP_COMMAND. Since a disabled view does not perform clicks, only
                        // the WAITING_TASK state can actually cancel.
                        holder.imageStatus.setTag(item);
                        holder.imageStatus.setOnClickListener(MessageActivity.this);
                        return true;
                    }
                    // Reached only when the holder has no imageStatus; getView then hides the row.
                    return false;

                case MALWARE_MSG:
                    holder.onlyText.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }

                    holder.typeTitle.setText(R.string.malware_event);
                    // Malware rows use level 2, the dangerous color, for both icon and title.
                    setLevelIcon(holder, 2, R.string.ic_warring);

                    // Each malware entry adds a name row and a path row; an empty array leaves
                    // only the title.
                    TsPayload.RealTimeMalware[] mals = JsonHelper.RealTimeMalwareJson.fromJson(item.entry.content);
                    for (int i = 0; i < mals.length; i++) {
                        TsPayload.RealTimeMalware mal = mals[i];

                        MessageDetailView nameKey = new MessageDetailView(MessageActivity.this);
                        nameKey.setInfoKey(getString(R.string.name_text));
                        nameKey.setInfoValue(mal.getItem().getDescription());
                        holder.detailLayout.addView(nameKey);

                        MessageDetailView pathKey = new MessageDetailView(MessageActivity.this);
                        pathKey.setInfoKey(getString(R.string.path_text));
                        pathKey.setInfoValue(mal.getItem().getPath());
                        holder.detailLayout.addView(pathKey);

                        // Aligns the name and path keys to one width shared by all MALWARE_MSG
                        // rows.
                        applyKeyWidths(item.entry.type, nameKey, pathKey);
                    }
                    return true;

                case CLEAN_RESULT_MSG:
                    holder.onlyText.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }

                    holder.typeTitle.setText(R.string.full_check_event);
                    // Full-check results use level 0, the green security color, whatever the issue
                    // count.
                    setLevelIcon(holder, 0, R.string.ic_fullcheck);

                    TsPayload.Examination.CleanResult cleanResult;
                    // A null content falls back to an empty CleanResult, so all counts read as
                    // zero and the label shows 0 issues.
                    if (item.entry.content != null) {
                        cleanResult = JsonHelper.ExaminationJson.fromJson(item.entry.content);
                    } else {
                        cleanResult = TsPayload.Examination.CleanResult.newBuilder().build();
                    }

                    // 垃圾文件算作一个问题
                    int issueCount = cleanResult.getSpeedupsCount() + cleanResult.getMalwaresCount();
                    // Junk files add one issue in total, not one per file. Example: 3 speedups, 1
                    // malware and a trash size of 2048 give 3 + 1 + 1 = 5; with trash size 0 the
                    // count is 4.
                    if (cleanResult.getTrashes().getSize() > 0L) {
                        issueCount++;
                    }

                    String cleanLabel = getString(R.string.issue_found_text) + ": " + issueCount;
                    MessageDetailView cleanMainKey = new MessageDetailView(MessageActivity.this);
                    cleanMainKey.setInfoKey(cleanLabel);
                    cleanMainKey.hideValue();

                    MessageDetailView cleanDetailKey = new MessageDetailView(MessageActivity.this);
                    cleanDetailKey.setInfoKey(htmlLink(getString(R.string.detail_text)));
                    cleanDetailKey.hideValue();
                    // The detail link is bound to the activity with the whole row item; onClick's
                    // MessageItem branch sends CLEAN_RESULT_MSG to CleanUpLogActivity with the
                    // message date and raw content.
                    cleanDetailKey.bindKey(MessageActivity.this, item);

                    holder.detailLayout.addView(cleanMainKey);
                    holder.detailLayout.addView(cleanDetailKey);

                    return true;

                case VIRUS_CLEAN_RESULT:
                    holder.onlyText.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }

                    holder.typeTitle.setText(R.string.full_check_event);
                    // Same layout as the full-check result, but the issue count is only the number
                    // of malware entries in the VirusScan result.
                    setLevelIcon(holder, 0, R.string.ic_quick_scan);

                    TsPayload.VirusScan.CleanResult virusResult;
                    if (item.entry.content != null) {
                        virusResult = JsonHelper.VirusScanJson.fromJson(item.entry.content);
                    } else {
                        virusResult = TsPayload.VirusScan.CleanResult.newBuilder().build();
                    }

                    String disposeLabel = getString(R.string.issue_found_text) + ": " +
                            virusResult.getMalwaresCount();
                    MessageDetailView mainKey = new MessageDetailView(MessageActivity.this);
                    mainKey.setInfoKey(disposeLabel);
                    mainKey.hideValue();

                    MessageDetailView detailKey = new MessageDetailView(MessageActivity.this);
                    detailKey.setInfoKey(htmlLink(getString(R.string.detail_text)));
                    detailKey.hideValue();
                    detailKey.bindKey(MessageActivity.this, item);

                    holder.detailLayout.addView(mainKey);
                    holder.detailLayout.addView(detailKey);

                    return true;

                case FULL_VIRUS_CLEAN_RESULT_MSG:
                    holder.onlyText.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }

                    holder.typeTitle.setText(R.string.dashboard_full_scan_btn_text);
                    // Full and quick scan results share the VirusScan parsing and malware-only
                    // count; they differ only in title and icon here, and onClick opens both in
                    // CleanUpLogActivity marked as VIRUS_CLEAN_RESULT.
                    setLevelIcon(holder, 0, R.string.ic_fullscan);

                    TsPayload.VirusScan.CleanResult fullVirusResult;
                    if (item.entry.content != null) {
                        fullVirusResult = JsonHelper.VirusScanJson.fromJson(item.entry.content);
                    } else {
                        fullVirusResult = TsPayload.VirusScan.CleanResult.newBuilder().build();
                    }

                    String disposeFullLabel = getString(R.string.issue_found_text) + ": " + fullVirusResult.getMalwaresCount();
                    MessageDetailView fullMainKey = new MessageDetailView(MessageActivity.this);
                    fullMainKey.setInfoKey(disposeFullLabel);
                    fullMainKey.hideValue();

                    MessageDetailView fullDetailKey = new MessageDetailView(MessageActivity.this);
                    fullDetailKey.setInfoKey(htmlLink(getString(R.string.detail_text)));
                    fullDetailKey.hideValue();
                    fullDetailKey.bindKey(MessageActivity.this, item);

                    holder.detailLayout.addView(fullMainKey);
                    holder.detailLayout.addView(fullDetailKey);

                    return true;

                case QUICK_VIRUS_CLEAN_RESULT_MSG:
                    holder.onlyText.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }

                    holder.typeTitle.setText(R.string.dashboard_quick_scan_btn_text);
                    setLevelIcon(holder, 0, R.string.ic_quick_scan);

                    TsPayload.VirusScan.CleanResult quickVirusResult;
                    if (item.entry.content != null) {
                        quickVirusResult = JsonHelper.VirusScanJson.fromJson(item.entry.content);
                    } else {
                        quickVirusResult = TsPayload.VirusScan.CleanResult.newBuilder().build();
                    }

                    String disposeQuickLabel = getString(R.string.issue_found_text) + ": " + quickVirusResult.getMalwaresCount();
                    MessageDetailView quickMainKey = new MessageDetailView(MessageActivity.this);
                    quickMainKey.setInfoKey(disposeQuickLabel);
                    quickMainKey.hideValue();

                    MessageDetailView quickDetailKey = new MessageDetailView(MessageActivity.this);
                    quickDetailKey.setInfoKey(htmlLink(getString(R.string.detail_text)));
                    quickDetailKey.hideValue();
                    quickDetailKey.bindKey(MessageActivity.this, item);

                    holder.detailLayout.addView(quickMainKey);
                    holder.detailLayout.addView(quickDetailKey);

                    return true;

                case DISK_SPACE_MSG:
                    holder.onlyText.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }

                    holder.typeTitle.setText(R.string.disk_event);
                    // Disk rows use level 1, the warning color.
                    setLevelIcon(holder, 1, R.string.ic_disk);

                    // Each disk adds a drive row and a usage row; the usage value is an HTML span
                    // from formatDiskUsage.
                    DeviceInfo.DiskInfo[] disks = JsonHelper.DiskJson.fromJson(item.entry.content);
                    for (int i = 0; i < disks.length; i++) {
                        DeviceInfo.DiskInfo disk = disks[i];

                        MessageDetailView driverKey = new MessageDetailView(MessageActivity.this);
                        driverKey.setInfoKey(getString(R.string.driver_text));
                        driverKey.setInfoValue(disk.name);
                        holder.detailLayout.addView(driverKey);

                        MessageDetailView usageKey = new MessageDetailView(MessageActivity.this);
                        usageKey.setInfoKey(getString(R.string.usage_text));
                        usageKey.setInfoValue(formatDiskUsage(disk));
                        holder.detailLayout.addView(usageKey);

                        applyKeyWidths(item.entry.type, driverKey, usageKey);
                    }
                    return true;

                case PHISH_MSG:
                    holder.onlyText.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }

                    holder.typeTitle.setText(getString(R.string.phish_event));
                    setLevelIcon(holder, 2, R.string.ic_web_site_locker);

                    // Each phishing item adds one row keyed by the literal "URL"; these rows are
                    // not passed to applyKeyWidths.
                    TsPayload.PhishItem[] items = JsonHelper.PhishJson.fromJson(item.entry.content);
                    for (int i = 0; i < items.length; i++) {
                        TsPayload.PhishItem phishItem = items[i];

                        MessageDetailView urlKey = new MessageDetailView(MessageActivity.this);
                        urlKey.setInfoKey("URL");
                        urlKey.setInfoValue(phishItem.getUrl());
                        holder.detailLayout.addView(urlKey);
                    }
                    return true;

                case BOOT_MSG:
                    holder.onlyText.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }

                    holder.typeTitle.setText(R.string.boot_time_event);
                    DeviceInfo.BootTimeInfo[] bootInfos = JsonHelper.BootTimeJson.fromJson(item.entry.content);
                    // Only the first boot entry is shown. With an empty array the row still
                    // returns true and keeps its title, but gets no detail rows and its icon is
                    // not set here.
                    if (0 < bootInfos.length) {
                        DeviceInfo.BootTimeInfo info = bootInfos[0];

                        MessageDetailView timeKey = new MessageDetailView(MessageActivity.this);
                        timeKey.setInfoKey(getString(R.string.time_text));
                        timeKey.setInfoValue(UiUtils.formatBootTime(MessageActivity.this, info));
                        holder.detailLayout.addView(timeKey);

                        MessageDetailView degreeKey = new MessageDetailView(MessageActivity.this);
                        degreeKey.setInfoKey(getString(R.string.grade_text));
                        // The grade sets both the label and the level: FAST is green, NORMAL
                        // warning and SLOW dangerous, all with the boot-time icon.
                        BootGrade grade = UiUtils.getBootGrade(info.time);
                        switch (grade) {
                            case FAST:
                                degreeKey.setInfoValue(getString(R.string.boot_fast_text));
                                setLevelIcon(holder, 0, R.string.ic_boottime);
                                break;

                            case NORMAL:
                                degreeKey.setInfoValue(getString(R.string.boot_normal_text));
                                setLevelIcon(holder, 1, R.string.ic_boottime);
                                break;

                            case SLOW:
                                degreeKey.setInfoValue(getString(R.string.boot_slow_text));
                                setLevelIcon(holder, 2, R.string.ic_boottime);
                                break;

                            default:
                                break;
                        }

                        holder.detailLayout.addView(degreeKey);

                        applyKeyWidths(item.entry.type, timeKey, degreeKey);
                    }
                    return true;

                case HIPS_MSG:
                    holder.onlyText.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }

                    holder.typeTitle.setText(R.string.hips_event);
                    setLevelIcon(holder, 2, R.string.ic_hips);

                    // Each HIPS item adds name, action and detail rows; all three share one key
                    // width per type.
                    TsPayload.HipsItem[] hips = JsonHelper.HipsJson.fromJson(item.entry.content);
                    for (int i = 0; i < hips.length; i++) {
                        TsPayload.HipsItem hip = hips[i];

                        MessageDetailView funcKey = new MessageDetailView(MessageActivity.this);
                        funcKey.setInfoKey(getString(R.string.name_text));
                        funcKey.setInfoValue(hip.getDescription());
                        holder.detailLayout.addView(funcKey);

                        MessageDetailView actionKey = new MessageDetailView(MessageActivity.this);
                        actionKey.setInfoKey(getString(R.string.action_text));
                        actionKey.setInfoValue(hip.getOptType());
                        holder.detailLayout.addView(actionKey);

                        MessageDetailView hipsDetailKey = new MessageDetailView(MessageActivity.this);
                        hipsDetailKey.setInfoKey(htmlLink(getString(R.string.detail_text)));
                        hipsDetailKey.hideValue();
                        // Unlike the scan results, the detail link is bound to the HipsItem
                        // itself, which routes onClick to its HipsItem branch and opens the parsed
                        // description in a NotificationDialog.
                        hipsDetailKey.bindKey(MessageActivity.this, hip);
                        holder.detailLayout.addView(hipsDetailKey);

                        applyKeyWidths(item.entry.type, funcKey, actionKey, hipsDetailKey);
                    }
                    return true;

                case SCREENSHOT_MSG:
                    holder.onlyText.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }

                    holder.typeTitle.setText(R.string.screenshot_text);
                    // Screenshot results use level 3, the function color, and show the raw content
                    // as the value.
                    setLevelIcon(holder, 3, R.string.ic_screen_shot);

                    MessageDetailView screenshotKey = new MessageDetailView(MessageActivity.this);
                    screenshotKey.setInfoKey(getString(R.string.screenshot_text));
                    screenshotKey.setInfoValue(item.entry.content);
                    holder.detailLayout.addView(screenshotKey);
                    // Leaves the switch and reaches the final return true.
                    break;

                case THUMBNAIL_MSG:
                    // Thumbnail rows take their visibility from loadThumbnail, which always
                    // returns true.
                    return loadThumbnail(holder, item);

                default:
                    // Any type without a branch here, such as TRIGGER_SCAN_MSG or UNKNOWN_MSG,
                    // shows its raw content as a plain text bubble.
                    holder.onlyText.setVisibility(View.VISIBLE);
                    holder.contentLayout.setVisibility(View.GONE);
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }
                    holder.onlyText.setText(item.entry.content);
                    break;
            }

            return true;
        }

        /**
         * Shows a screenshot's thumbnail in the row and opens the full image on tap. The image URL
         * is built from the task label; the loader callbacks only log and hide imageStatus; the
         * touch listener handles the press feedback and opens the viewer.
         */
        @SuppressLint("ClickableViewAccessibility")
        private boolean loadThumbnail(final ViewHolder holder, final MessageItem item) {
            ScreenshotTask task = JsonHelper.ScreenshotJson.fromJson(item.entry.content);

            // 处理对象
            holder.onlyText.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.contentImage.setVisibility(View.VISIBLE);
            holder.typeIcon.setVisibility(View.GONE);
            holder.typeTitle.setVisibility(View.GONE);

            // 显示图片
            String thumbPath = task.label.replace("screenshot", "screenshot/thumbnail");
            // Every occurrence of "screenshot" in the label is replaced. Example: a label
            // "/screenshot/a.png" becomes "/screenshot/thumbnail/a.png" and is then prefixed with
            // the remote handler's base URL.
            String imagePath = RemoteRequestHandler.getBaseUrl() + thumbPath;
            // Failure, completion and cancellation all hide the status view; only the start
            // callback leaves it as it is.
            ImageLoaderHelper.displayImage(MessageActivity.this, imagePath, holder.contentImage, ImageLoaderHelper.ThemeMode.LIGHT, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    Logger.d(logTag, "onLoadingStarted()");
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    Logger.d(logTag, "onLoadingFailed()");
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    Logger.d(logTag, "onLoadingComplete()");
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    Logger.d(logTag, "onLoadingCancelled()");
                    if (holder.imageStatus != null) {
                        holder.imageStatus.setVisibility(View.GONE);
                    }
                }
            });

            // 触摸监听
            holder.contentLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The content dims to 30% on press and is restored on release or cancel;
                    // ViewPhotoActivity opens only when the finger lifts inside the view.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setAlpha(0.3f);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.setAlpha(1f);
                            if (!UiUtils.isInside(v, event)) {
                                break;
                            }
                            Intent intent = new Intent();
                            intent.setClass(AppState.getInstance().application, ViewPhotoActivity.class);
                            // ViewPhotoActivity gets the device uid, the message date and the raw
                            // screenshot JSON, not the thumbnail URL.
                            intent.putExtra("EXTRA_DEVICE_UID", device.getUid());
                            intent.putExtra("extra_msg_date", item.entry.date);
                            intent.putExtra("extra_screenshot_result", item.entry.content);
                            startActivity(intent);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            v.setAlpha(1f);
                            break;
                    }
                    // Returns true for every event, moves included, so the layout consumes the
                    // whole gesture.
                    return true;
                }
            });
            return true;
        }

        /**
         * Colors the row's icon and title by level: 0 green (the title uses the online-tag color),
         * 1 warning, 2 dangerous, 3 function. Any other level leaves both unchanged.
         */
        private void setLevelIcon(ViewHolder holder, int level, int iconId) {
            switch (level) {
                case 0:
                    holder.typeIcon.setImageDrawable(IconFont.createSmallIcon(context,
                            iconId, ContextCompat.getColor(context, R.color.colorSecurityGreat)));
                    holder.typeTitle.setTextColor(ContextCompat.getColor(MessageActivity.this, R.color.colorOnlineTag));
                    break;

                case 1:
                    holder.typeIcon.setImageDrawable(IconFont.createSmallIcon(context,
                            iconId, ContextCompat.getColor(context, R.color.colorSecurityWarning)));
                    holder.typeTitle.setTextColor(ContextCompat.getColor(MessageActivity.this, R.color.colorSecurityWarning));
                    break;

                case 2:
                    holder.typeIcon.setImageDrawable(IconFont.createSmallIcon(context,
                            iconId, ContextCompat.getColor(context, R.color.colorSecurityDangerous)));
                    holder.typeTitle.setTextColor(ContextCompat.getColor(MessageActivity.this, R.color.colorSecurityDangerous));
                    break;

                case 3:
                    holder.typeIcon.setImageDrawable(IconFont.createSmallIcon(context,
                            iconId, ContextCompat.getColor(context, R.color.colorIconFunction)));
                    holder.typeTitle.setTextColor(ContextCompat.getColor(MessageActivity.this, R.color.colorIconFunction));
                    break;
            }
        }

        /**
         * Gives the given key views one shared width so their values line up in a column.
         */
        private void applyKeyWidths(MessageType type, MessageDetailView... detailViews) {
            float saveWidth = 0;
            // Only the first call for a type measures; later calls reuse the stored width even if
            // their key texts are longer.
            if (heightCache.containsKey(type)) {
                saveWidth = heightCache.get(type);
            } else {
                // Example: keys measuring 40.0 and 56.7 store 56.7, and each key is set to (int)
                // 56.7 = 56 pixels, now and for every later row of this type.
                for (MessageDetailView detailView : detailViews) {
                    float keyWidth = detailView.getInfoKeyMeasureWidth();
                    if (saveWidth < keyWidth) {
                        saveWidth = keyWidth;
                    }
                }
                heightCache.put(type, saveWidth);
            }

            for (MessageDetailView detailView : detailViews) {
                detailView.setInfoKeyWidth((int) saveWidth);
            }
        }

        /**
         * Both sizes are formatted with UiUtils.formatSize at two decimals into a number and unit
         * pair; the used part is drawn in orange and the total in the default color.
         */
        private Spanned formatDiskUsage(DeviceInfo.DiskInfo disk) {
            // 取已用空间
            Pair<String, String> usedSize = UiUtils.formatSize(disk.used, 2);

            // 取总空间
            Pair<String, String> totalSize = UiUtils.formatSize(disk.total, 2);

            StringBuilder builder = new StringBuilder();
            builder.append("<font color=\"#FF9D41\">")
                    .append(usedSize.first).append(' ').append(usedSize.second)
                    .append("</font> / ")
                    .append(totalSize.first).append(' ').append(totalSize.second);
            return Html.fromHtml(builder.toString());
        }

        /**
         * Only styles the text as a blue, underlined link; what makes it react to taps is the
         * bindKey call on the view that shows it.
         */
        private Spanned htmlLink(String text) {
            StringBuilder builder = new StringBuilder();
            builder.append("<font color=\"#00A8FB\"><u>").append(text).append("</u></font>");
            return Html.fromHtml(builder.toString());
        }

        public void updateItems(List<MessageItem> newItems, int addedCount) {
            // Keeps the same rows on screen when older messages are prepended above. Example:
            // first visible position 3 with 10 rows added gives 13.
            int lastPositoin = listView.getFirstVisiblePosition() + addedCount;
            clear();
            addAll(newItems);
            // An addedCount of -1 jumps to the end of the list instead, where the newest message
            // sits, because buildMessageItems puts the oldest rows first.
            if (addedCount == -1) {
                lastPositoin = listView.getCount();
            }
            setSelectPosition(lastPositoin);
            Logger.d(logTag, "position: "+lastPositoin+", addedOps: " + addedCount);
            notifyDataSetChanged();
        }
    }

    /**
     * Lifecycle state shared by the activity and its adapter; device stays null when onCreate
     * finishes early.
     */
    private final String logTag = "Connect.MessageActivity";
    /**
     * Length in milliseconds of the banner and send-bar slide animations.
     */
    private final int animationDuration = 800;
    private Context context;
    private DeviceInfo device;
    private String deviceUid;
    private MessageAdapter adapter;
    private Drawable errorIcon;

    private ImageView captureButton;
    private ImageView sendButton;
    private LinearLayout sendButtonLayout;
    private EditText messageEdit;
    private RelativeLayout connectionErrorLayout;
    /**
     * Matches strings made only of whitespace; an empty string does not match, so afterTextChanged
     * also checks the length before enabling send.
     */
    private String blankPattern = "^\\s+$";

    /**
     * Both actions are fetched once in the constructor from the connection controller;
     * screenshotCommand also owns the timeout callback added in setupMessageList.
     */
    private BaseTaskFunc screenshotCommand;
    private BaseTaskFunc textCommand;

    /**
     * Runs on the UI thread and receives every update posted by the callbacks and the
     * CaptureListener. intercept returns true for the codes it handles and false otherwise.
     */
    private Handler handler = new ConnectApplication.DialogHandler(this, new ConnectApplication.MessageCallback() {
        @Override
        public boolean intercept(Message msg) {
            boolean handled = true;

            // 分发消息
            switch (msg.what) {
                case UPDATE_CONNECTION:
                    updateConnectionState(true);
                    break;

                case UPDATE_CONNECTION_BANNER:
                    updateErrorBanner(true);
                    break;

                case UPDATE_ACTION_BUTTON:
                    // instanceof is already false for null; any non-Boolean payload is ignored.
                    if (msg.obj != null && msg.obj instanceof Boolean) {
                        updateCaptureButton((Boolean) msg.obj);
                    }
                    break;

                // Ignored until setupMessageList has created the adapter. msg.arg1 carries how
                // many messages were added, or -1 to jump to the newest row.
                case UPDATE_MESSAGE_CONTENT:
                    if (adapter != null) {
                        DeviceInfo device = MessageActivity.this.device;
                        AppState appState = AppState.getInstance();

                        // 处理界面
                        updateCaptureButton(appState.connectionController.getTaskResult(ActionController.ActionType.SCREENSHOT, device) == null);

                        // 标记已读
                        if (!appState.scanController.isRead(MessageActivity.this.device.getUid())) {
                            // Messages shown while the page is open are marked read right away.
                            appState.scanController.markRead(MessageActivity.this.device.getUid());
                        }

                        // 构建数据
                        List<DeviceMessage> messages = appState.scanController.getMessages(device.getUid());
                        // Every row is rebuilt from the controller's current list rather than
                        // merged in.
                        adapter.updateItems(buildMessageItems(messages), msg.arg1);
                    }
                    break;

                default:
                    handled = false;
                    break;
            }

            return handled;
        }
    });
    private CaptureListener captureListener;

    /**
     * Runs before onCreate, so the connection controller must already exist when the activity is
     * created. The handler field is initialized before this body runs, so CaptureListener gets a
     * live handler.
     */
    public MessageActivity() {
        screenshotCommand = AppState.getInstance().connectionController.getAction(ActionController.ActionType.SCREENSHOT);
        textCommand = AppState.getInstance().connectionController.getAction(ActionController.ActionType.TEXT_MESSAGE);
        captureListener = new CaptureListener(handler);
    }

    /**
     * Validates the target device and either builds the page or finishes. finish() inside onCreate
     * makes the system go straight to onDestroy, so onResume, which reads device, is not reached
     * on those paths.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 处理对象
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom title feature is requested before setContentView, as Android requires, and
        // its layout is only set after the content view.
        setContentView(R.layout.activity_message);
        //设置支持自定义的windownTitle
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);

        context = this;

        // 获取传参
        Bundle extra = getIntent().getExtras();
        // Without extras deviceUid stays null and the else branch at the end finishes the
        // activity.
        if (extra != null) {
            try {
                deviceUid = extra.getString("EXTRA_DEVICE_UID");
            } catch (Exception ex) {
                Logger.warn(logTag, Log.getStackTraceString(ex));
                finish();
                return;
            }
        }

        // 校验参数
        if (deviceUid != null && AppState.getInstance().deviceManager != null
                && AppState.getInstance().scanController != null
                && (AppState.getInstance().mainController == null || !AppState.getInstance().mainController.isLoginInProgress())) {
            // Reached only with a uid, both managers present and no login in progress.
            device = AppState.getInstance().deviceManager.getDevice(deviceUid);
            Logger.d(logTag, "Target Device: " + device);

            // 处理对象
            if (device != null && UiUtils.checkDeviceSupport(this, context.getString(R.string.dashboard_message_btn_text), device)) {
                // 订阅事件
                AppState.getInstance().deviceManager.registerListener(device.getUid(),
                        this, handler, DeviceManager.ListenerPriority.NORMAL);

                // 加载内容
                setupMessageList(AppState.getInstance().scanController.getMessages(deviceUid));

                // 标记已读
                AppState.getInstance().scanController.markRead(device.getUid());
            } else {
                // An unknown or unsupported device shows a toast through the application context
                // and closes the page.
                Toast.makeText(AppState.getInstance().application, AppState.getInstance().application.getString(R.string.error_response_removed_device), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            // If no activity is current after closing this one, ConnectActivity is started so the
            // app is not left without a screen.
            finish();
            if (AppState.getInstance().currentActivity == null) {
                startActivity(new Intent(this, ConnectActivity.class));
            }
        }
    }

    /**
     * Shows an enabled capture button in the key text color and a disabled one in the hint color;
     * the null guard covers updates that arrive before setupMessageList has found the button.
     */
    private void updateCaptureButton(boolean isEnabled) {
        // 处理参数
        if (captureButton != null) {
            int colorTheme = isEnabled ? R.color.colorKeyText : R.color.colorEditHintText;

            // 构建图标
            TextIconDrawable icon = IconFont.createSmallIcon(context, R.string.ic_screen_shot,
                    ContextCompat.getColor(context, colorTheme));

            // 处理界面
            captureButton.setImageDrawable(icon);
            captureButton.setEnabled(isEnabled);
        }
    }

    /**
     * Updates the title and the send bar from the device status; anim is false on resume and true
     * when the handler reacts to a connection change.
     */
    private void updateConnectionState(boolean anim) {
        final int distance = UiUtils.dpToPx(context, 130f);
        // Only the status value marked as offline takes the first branch; every other status
        // counts as online.
        switch (device.getStatus()) {
            // 设备离线
            case 16384:
                if (anim) {
                    TranslateAnimation hiddenAnim = new TranslateAnimation(0f, 0f, 0f, distance);
                    hiddenAnim.setDuration(animationDuration);
                    sendButtonLayout.startAnimation(hiddenAnim);
                }

                // The bar slides 130dp down and is then hidden; the animation does not delay the
                // GONE state.
                UiUtils.setTitleText(this, device.getName() + " - " + getString(R.string.offline_text));
                sendButtonLayout.setVisibility(View.GONE);
                break;

            default:
                if (anim) {
                    TranslateAnimation shownAnim = new TranslateAnimation(0f, 0f, distance, 0f);
                    shownAnim.setDuration(animationDuration);
                    sendButtonLayout.startAnimation(shownAnim);
                }

                UiUtils.setTitleText(this, device.getName() + " - " + getString(R.string.online_text));
                // Even when online, PCWS devices never get the send bar; the same rule is repeated
                // in updateSendButtonVisibility.
                if (device.getProduct() == DeviceInfo.Product.PRODUCT_PCWS) {
                    sendButtonLayout.setVisibility(View.GONE);
                } else {
                    sendButtonLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Applies only the product rule for the send bar; it is called after state restore, and the
     * null check covers a layout that was never set up.
     */
    private void updateSendButtonVisibility () {
        if (sendButtonLayout != null) {
            if (device.getProduct() == DeviceInfo.Product.PRODUCT_PCWS) {
                sendButtonLayout.setVisibility(View.GONE);
            } else {
                sendButtonLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // 更新发送消息界面
        updateSendButtonVisibility();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppState.getInstance().pushController.trackPage(this, "Screen_Message");

        // 更新界面
        updateConnectionState(false);
        // Both refreshes run without animation so returning to the page shows the current state at
        // once.
        updateErrorBanner(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes the tracking session opened by trackPage in onResume.
        AppState.getInstance().pushController.reportSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 终结事件
        if (device != null) {
            // Skipped when onCreate finished before resolving the device; this pairs with the
            // registration in onCreate.
            AppState.getInstance().deviceManager.unregisterListener(device.getUid(), this);
            AppState.getInstance().scanController.trimMessages(device.getUid());
        }

        // 取消超时
        screenshotCommand.removeTimeoutCallback(captureListener);
    }

    /**
     * Looks up the input controls, shows the capture button only for devices whose protocol is new
     * enough, builds the adapter, loads older pages when the list reaches its top and enables
     * sending only for non-blank text.
     */
    private void setupMessageList(final List<DeviceMessage> messages) {
        // 获取控件
        ScrollInterfacedListView content = (ScrollInterfacedListView) findViewById(R.id.message_content_list);
        messageEdit = (EditText) findViewById(R.id.message_leave_edit_text);
        sendButton = (ImageView) findViewById(R.id.message_send_btn);
        captureButton = (ImageView) findViewById(R.id.message_image_capture);
        connectionErrorLayout = (RelativeLayout) findViewById(R.id.message_connection_error_layout);
        sendButtonLayout = (LinearLayout) findViewById(R.id.message_send_btn_layout);
        errorIcon = IconFont.createSmallIcon(context, R.string.ic_circle_warning, ContextCompat.getColor(context, R.color.colorSecurityDangerous));

        // The close button lives inside the error banner, so it is looked up from that layout.
        ImageView errorCloseButton = (ImageView) connectionErrorLayout.findViewById(R.id.message_connection_error_close_btn);
        // 设置事件
        screenshotCommand.addTimeoutCallback(captureListener);
        try{
            // Both values are parsed as floats. Example: protocol "2.1" against feature "2.0"
            // shows the button; a null or non-numeric value throws and the catch below hides it.
            if (Float.valueOf(device.getProtocolVersion()) >= Float.valueOf(screenshotCommand.getFeatureId())) {
                captureButton.setVisibility(View.VISIBLE);
                captureButton.setOnTouchListener(this);
                captureButton.setImageDrawable(IconFont.createSmallIcon(context, R.string.ic_screen_shot, ContextCompat.getColor(context, R.color.colorKeyText)));
            } else {
                captureButton.setVisibility(View.INVISIBLE);
            }
            // Starts disabled while a screenshot task result is already held for this device.
            updateCaptureButton(AppState.getInstance().connectionController.getTaskResult(ActionController.ActionType.SCREENSHOT, device) == null);
        } catch (Exception ex) {
            captureButton.setVisibility(View.INVISIBLE);
        }
        sendButton.setImageDrawable(IconFont.createSmallIcon(context, R.string.ic_send, ContextCompat.getColor(context, R.color.colorEditHintText)));
        // The send button starts disabled; afterTextChanged enables it once the text is not blank.
        sendButton.setEnabled(false);

        sendButton.setOnTouchListener(this);

        // 设置网络错误事件
        errorCloseButton.setOnTouchListener(this);

        // 构建数据
        adapter = new MessageAdapter(context, buildMessageItems(messages), content);
        content.setAdapter(adapter);
        content.setOnDetectScrollListener(new ScrollInterfacedListView.ScrollDetectListener() {
            @Override
            public void onReachTop() {
                // Older messages are requested before the date of the last element in messages,
                // the list passed to this method; an empty list uses the current time.
                long lastDate = System.currentTimeMillis();
                if (messages.size() > 0) {
                    lastDate = messages.get(messages.size() - 1).date;
                }
                // 加载上一页
                Logger.d(logTag, "onOverUpperScrolled with date: " + lastDate);
                AppState.getInstance().scanController.loadMessagesBefore(context, deviceUid, lastDate, new ResponseCallback() {

                    private int previousSize = 0;

                    @Override
                    public void onStart() {
                        // The size is captured when the request starts so onResult can tell how
                        // many messages it added.
                        previousSize = messages.size();
                    }

                    @Override
                    public void onResult(ResponseCallback.Result result) {
                        // 判断成功
                        if (result.code == 1 &&
                                AppState.getInstance().scanController.getMessages(device.getUid()).size() > previousSize) {

                            // 刷新界面
                            Message msg = handler.obtainMessage(UPDATE_MESSAGE_CONTENT);
                            // Result code 1 with a grown list posts the growth as arg1. Example:
                            // 20 messages before and 35 after gives 15, which updateItems adds to
                            // the first visible position.
                            msg.arg1 = AppState.getInstance().scanController.getMessages(device.getUid()).size() - previousSize;
                            handler.sendMessage(msg);
                        }
                    }
                });
            }

            @Override
            public void onScrollDown() {

            }

            @Override
            public void onOffset(int offset) {

            }
        });

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: "   " keeps the send button disabled; " hi" enables it in the highlight
                // color.
                String content = messageEdit.getText().toString();

                // 刷新按钮
                if (content.length() > 0 && !content.matches(blankPattern)) {
                    TextIconDrawable sendIcon = IconFont.createSmallIcon(context, R.string.ic_send,
                            ContextCompat.getColor(context, R.color.colorDialogHighlightBtnText));
                    sendButton.setImageDrawable(sendIcon);
                    sendButton.setClickable(true);
                    sendButton.setEnabled(true);
                } else {
                    TextIconDrawable sendIcon = IconFont.createSmallIcon(context, R.string.ic_send,
                            ContextCompat.getColor(context, R.color.colorEditHintText));
                    sendButton.setImageDrawable(sendIcon);
                    sendButton.setClickable(false);
                    sendButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Hides the connection error banner once AppState is initialized and shows it otherwise,
     * sliding it 100 pixels up or down when anim is true.
     */
    private void updateErrorBanner(boolean anim) {
        if (AppState.getInstance().initialized) {
            if (anim) {
                TranslateAnimation hiddenAnim = new TranslateAnimation(0f, 0f, 0f, -100f);
                hiddenAnim.setDuration(animationDuration);
                connectionErrorLayout.startAnimation(hiddenAnim);
            }
            connectionErrorLayout.setVisibility(View.GONE);
        } else {
            if (anim) {
                TranslateAnimation showAnim = new TranslateAnimation(0f, 0f, -100f, 0f);
                showAnim.setDuration(animationDuration);
                connectionErrorLayout.startAnimation(showAnim);
            }
            connectionErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Only the settings item is consumed here, and it triggers no action; other items go
            // to the default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Flattens messages into rows from the last element to the first, inserting a date header
     * whenever a message's formatted day differs from the previous one's.
     */
    private List<MessageItem> buildMessageItems(List<DeviceMessage> messages) {
        final List<MessageItem> outputEntries = new ArrayList<>();

        // The calendar converts each message time into a day for UiUtils.formatDate to format.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        String lastMessageDate = null;

        // The reverse walk puts the last element of messages at the top. Example: [m3 on day 2, m2
        // on day 1, m1 on day 1] yields header day 1, m1, m2, header day 2, m3.
        for(int i = messages.size() - 1; i >= 0; i--) {
            DeviceMessage msg = messages.get(i);
            // Messages whose enable flag is not 1 are skipped and produce no header.
            if(msg.enable == 1) {
                // 获取信息日期
                calendar.setTimeInMillis(msg.date);
                String date = UiUtils.formatDate(this, calendar);

                // 插入一个日期头
                if(lastMessageDate == null ||
                        !lastMessageDate.equals(date)) {
                    MessageItem dateItem = new MessageItem();
                    dateItem.type = ItemType.DATE;
                    dateItem.entry = new DeviceMessage();
                    dateItem.entry.content = date;

                    outputEntries.add(dateItem);

                    // 记录当前日期
                    lastMessageDate = date;
                }

                // 处理实体
                MessageItem info = new MessageItem();
                info.type = ItemType.NORMAL;
                info.entry = msg;
                outputEntries.add(info);
            }
        }

        return outputEntries;
    }

    /**
     * Shared touch handler for the capture, send and error-close buttons. A release inside the
     * view counts as a click, and every release or cancel restores the button.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;

        // 处理对象
        switch (event.getAction()) {
            // The 30% alpha gives press feedback; Android calls this listener only while the view
            // is enabled, so disabled send or capture buttons do not react.
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.3f);
                break;

            // No break: after a possible click the release falls through to the restore code
            // below.
            case MotionEvent.ACTION_UP:
                if (UiUtils.isInside(v, event)) {
                    onClick(v);
                }
                // 继续恢复按钮状态

            case MotionEvent.ACTION_CANCEL:
                switch (v.getId()) {
                    // The send button is always disabled after a release or cancel; it becomes
                    // usable again only when afterTextChanged sees non-blank text.
                    case R.id.message_send_btn:
                        sendButton.setAlpha(1f);
                        sendButton.setClickable(false);
                        sendButton.setEnabled(false);
                        break;

                    default:
                        v.setAlpha(1f);
                        break;
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Routes clicks first by tag, for the screenshot status text and the detail links bound in
     * bindContent, and otherwise by view id for the buttons handled in onTouch.
     */
    @Override
    public void onClick(View v) {
        if(v.getTag() != null) {
            if (v.getTag() instanceof MessageItem) {
                MessageItem item = (MessageItem) v.getTag();
                switch(item.entry.type) {
                    case TRIGGER_SCREENSHOT:
                        AppState.getInstance().pushController.sendEvent(context, "Message", "Screenshot_Cancel");

                        // A tap on a waiting screenshot request sends STOP_COMMAND for that
                        // message; its result is ignored and a thrown exception is only logged.
                        try {
                            screenshotCommand.executeCommand(ActionController.ControlCommand.STOP_COMMAND,
                                    device, item.entry, new ResponseCallback() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onResult(ResponseCallback.Result result) {

                                        }
                                    });
                        } catch (Exception ex) {
                            Logger.error(logTag, Log.getStackTraceString(ex));
                        }

                        break;

                    // Both result types open the clean-up log with the uid, date and raw content;
                    // VIRUS_CLEAN_RESULT here adds no type extra, unlike the two scan types below.
                    case CLEAN_RESULT_MSG:
                    case VIRUS_CLEAN_RESULT:
                        AppState.getInstance().pushController.sendEvent(context, "Message", "Detail");
                        Intent intent = new Intent(this, CleanUpLogActivity.class);
                        intent.putExtra("EXTRA_DEVICE_UID", device.getUid());
                        intent.putExtra("extra_message_date", item.entry.date);
                        intent.putExtra("extra_message_content", item.entry.content);
                        startActivity(intent);
                        break;

                    case FULL_VIRUS_CLEAN_RESULT_MSG:
                    case QUICK_VIRUS_CLEAN_RESULT_MSG:
                        AppState.getInstance().pushController.sendEvent(context, "Message", "Detail");
                        Intent fullVirusIntent = new Intent(this, CleanUpLogActivity.class);
                        fullVirusIntent.putExtra("EXTRA_DEVICE_UID", device.getUid());
                        fullVirusIntent.putExtra("extra_message_date", item.entry.date);
                        fullVirusIntent.putExtra("extra_message_content", item.entry.content);
                        // Full and quick scan results both pass the VIRUS_CLEAN_RESULT type value
                        // as the message type extra.
                        fullVirusIntent.putExtra("extra_message_type", MessageManager.MessageType.VIRUS_CLEAN_RESULT.getValue());
                        startActivity(fullVirusIntent);
                        break;
                }
            } else if (v.getTag() instanceof TsPayload.HipsItem) {
                TsPayload.HipsItem hips = (TsPayload.HipsItem) v.getTag();
                AppState.getInstance().pushController.sendEvent(context, "Message", "HIPS_Detail");
                // The HIPS detail text is split into key and value pairs by parseDetailPairs and
                // shown in a dialog.
                List<Pair<String, String>> details = parseDetailPairs(hips.getMoreDescription());
                NotificationDialog detailDialog = new NotificationDialog(context, details);
                detailDialog.show();
            }
        } else {
            // 处理事件
            switch (v.getId()) {
                case R.id.message_connection_error_close_btn:
                    // Closing the banner only hides it; the next updateErrorBanner call can show
                    // it again.
                    connectionErrorLayout.setVisibility(View.GONE);
                    break;

                // Sends the current text as a TRIGGER_COMMAND; a result code of 0 posts the result
                // message for a warning toast.
                case R.id.message_send_btn:
                    AppState.getInstance().pushController.sendEvent(context, "Message", "Send_Message");
                    try {
                        // 发送消息
                        textCommand.executeCommand(ActionController.ControlCommand.TRIGGER_COMMAND, device,
                                messageEdit.getText().toString(), new ResponseCallback() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onResult(ResponseCallback.Result result) {
                                        // 判断成功
                                        if (result.code == 0) {
                                            // 显示提示
                                            Message msg = handler.obtainMessage(SHOW_WARNING_TOAST);
                                            msg.obj = result.message;
                                            handler.sendMessage(msg);
                                            Logger.warn(logTag, "onClick(), warning toast: " + msg.obj);
                                        }
                                    }
                                });
                    } catch (Exception ex) {
                        Logger.error(logTag, Log.getStackTraceString(ex));
                        // When the send throws, the text is kept and no refresh is posted.
                        break;
                    }

                    // Clearing the text makes afterTextChanged disable the send button again.
                    messageEdit.setText("");

                    // 刷新用户界面
                    Message msg = handler.obtainMessage(UPDATE_MESSAGE_CONTENT);
                    // -1 makes updateItems jump to the newest row so the note just sent is
                    // visible.
                    msg.arg1 = -1;
                    handler.sendMessage(msg);
                    break;

                // Requests a screenshot; onStart disables the capture button through the handler,
                // and a result code of 0 toasts the message and re-enables it. The list refresh is
                // posted even if the request throws.
                case R.id.message_image_capture:
                    AppState.getInstance().pushController.sendEvent(context, "Message", "Screenshot");
                    try {
                        // 发送截屏请求
                        screenshotCommand.executeCommand(ActionController.ControlCommand.TRIGGER_COMMAND, device,
                                this, new ResponseCallback() {
                                    @Override
                                    public void onStart() {
                                        Message msg = handler.obtainMessage(UPDATE_ACTION_BUTTON);
                                        msg.obj = false;
                                        handler.sendMessage(msg);
                                    }

                                    @Override
                                    public void onResult(ResponseCallback.Result result) {
                                        // 处理结果
                                        if (result.code == 0) {
                                            // 显示提示
                                            Message warningMsg = handler.obtainMessage(SHOW_WARNING_TOAST);
                                            warningMsg.obj = result.message;
                                            handler.sendMessage(warningMsg);

                                            // 恢复截屏按钮
                                            Message buttonMsg = handler.obtainMessage(UPDATE_ACTION_BUTTON);
                                            buttonMsg.obj = true;
                                            handler.sendMessage(buttonMsg);
                                            Logger.warn(logTag, "onClick(), warning toast: " + warningMsg.obj);
                                        }
                                    }
                                });
                    } catch (Exception ex) {
                        Logger.error(logTag, Log.getStackTraceString(ex));
                    }

                    Message messageMsg = handler.obtainMessage(UPDATE_MESSAGE_CONTENT);
                    messageMsg.arg1 = -1;
                    handler.sendMessage(messageMsg);
                    break;
            }
        }
    }

    /**
     * Turns a multi-line description into key and value pairs. The first line is always skipped,
     * and each other line splits at its first full-width colon, or else at its first ASCII colon.
     * Lines with neither are logged and dropped.
     */
    List<Pair<String, String>> parseDetailPairs(String detailDescription) {
        List<Pair<String, String>> pairs = new ArrayList<>();
        if (detailDescription != null) {
            // 解析详情
            String[] details = detailDescription.split("\n");
            for (int i = 0; i < details.length; i++) {
                // 查找分隔符
                int splitter = details[i].indexOf('\uFF1A');
                if (splitter == -1) {
                    splitter = details[i].indexOf(':');
                }

                // 判断是否可以接受
                if (i != 0 && splitter < details[i].length() && splitter != -1) {
                    // The value is everything after the separator and may be empty when the
                    // separator ends the line.
                    String keyString = details[i].substring(0, splitter);
                    String valueString = details[i].substring(splitter + 1, details[i].length());
                    pairs.add(new Pair<>(keyString, valueString));
                } else {
                    Logger.d(logTag, "Skip string: " + details[i]);
                }
            }
        }
        return pairs;
    }

    /**
     * Static so it holds only the handler, not the activity; it is added to screenshotCommand in
     * setupMessageList and removed in onDestroy.
     */
    private static class CaptureListener implements MessageManager.TimeoutListener {

        private Handler handler;

        public CaptureListener(Handler handler) {
            this.handler = handler;
        }

        /**
         * Any timeout, whatever its task type, posts UPDATE_ACTION_BUTTON with true so the capture
         * button becomes usable again.
         */
        @Override
        public void onTimeout(String taskType) {
            // 恢复截屏按钮
            Message buttonMsg = handler.obtainMessage(UPDATE_ACTION_BUTTON);
            buttonMsg.obj = true;
            handler.sendMessage(buttonMsg);
        }
    }
}
