/*
 * Keeps device groups in an in-memory map keyed by group id and mirrors them to a content
 * provider. loadFromDb fills or refreshes the map from provider rows, createGroup adds a group to
 * memory only, and updateGroup writes one group to the provider on a background thread. A group's
 * scan schedule is stored as one underscore-joined text field, produced by formatSchedule and read
 * back by parseSchedule. The static helpers turn schedule values and minute counts into display
 * strings for the UI, and buildSummary counts devices by risk level into a readable line.
 */
package com.qihoo.safe.connect.controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.provider.DeviceGroupProvider;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Manages the groups information
 */
public class GroupManager {
    public static class ScanTask extends SettingsManager.Setting {
        public ScanTask(String title, int id, int iconId) {
            super(title, id, iconId);
        }

        @Override
        void apply() {
            if (AppState.getInstance().mainController.getUserInfo() == null) {

            }
        }
    }

    /**
     * The information of a device group.
     */
    public static class GroupInfo {

        /**
         * Fields are filled with defaults by the constructor and overwritten by loadFromDb or by
         * callers before updateGroup saves them.
         */
        private String name;
        private String gid;
        private Boolean autoRepair;
        private Boolean scheduleEnabled;
        private ActionController.ActionType scanType;
        private String iconPath = null;
        private int scheduleMinutes;
        /**
         * Read as a weekday from 1 (Monday) to 7 (Sunday) for WEEKLY, as a plain day number for
         * MONTHLY, and ignored for DAILY, per getScheduleDetail; the default 7 with WEEKLY means
         * Sunday.
         */
        private int scheduleDays;
        private ScheduleType frequency;
        /**
         * Not written to or read from the provider, so it survives a reload only because
         * loadFromDb reuses the existing GroupInfo for a known gid.
         */
        public int order = 0;

        public GroupInfo() {
            autoRepair = true;
            scheduleEnabled = false;
            scanType = ActionController.ActionType.PCSAFE_QUICK_SCAN;
            scheduleMinutes = 0;
            scheduleDays = 7;
            frequency = ScheduleType.WEEKLY;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIconPath() {
            return iconPath;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public String getGid() {
            return gid;
        }

        protected void setGid(String gid) {
            this.gid = gid;
        }

        public Boolean isAutoRepair() {
            return autoRepair;
        }

        public void setAutoRepair(Boolean autoRepair) {
            this.autoRepair = autoRepair;
        }

        public Boolean isScheduleEnabled() {
            return scheduleEnabled;
        }

        public ActionController.ActionType getScanType() {
            return scanType;
        }

        public void setScanType(ActionController.ActionType type) {
            scanType = type;
        }

        public long getScheduleMinutes() {
            return scheduleMinutes;
        }

        public void setScheduleMinutes(int minutes) {
            scheduleMinutes = minutes;
        }

        public int getScheduleDays() {
            return scheduleDays;
        }

        public void setScheduleDays(int days) {
            scheduleDays = days;
        }

        public ScheduleType getFrequency() {
            return frequency;
        }

        public void setFrequency(ScheduleType frequency) {
            this.frequency = frequency;
        }

    }

    /**
     * Counts filled by buildSummary; devices of any other risk level are counted only in the total
     * inside summary.
     */
    public static class GroupSummary {
        public int dangerousCount = 0;
        public int warningCount = 0;
        public int goodCount = 0;
        public String summary;
    }

    public enum ScheduleType {
        DAILY,
        WEEKLY,
        MONTHLY;

        /**
         * Throws for anything outside 0..2, so a stored frequency of 3 makes parseSchedule log and
         * stop instead of picking a schedule.
         */
        public static ScheduleType fromOrdinal(int n) {
            if (n < 0 || n >= ScheduleType.values().length) {
                throw new IndexOutOfBoundsException("Invalid ordinal");
            }

            return ScheduleType.values()[n];
        }
    }

    private Context context;
    private ContentResolver resolver;

    /**
     * Concurrent map because updateGroup's worker thread reads GroupInfo objects while other
     * threads may add or replace entries.
     */
    private Map<String, GroupInfo> groupMap = new ConcurrentHashMap<String, GroupInfo>();

    /**
     * One worker thread, so saves run one at a time in the order updateGroup was called.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    public GroupManager(Context context) {
        this.context = context;
        this.resolver = this.context.getContentResolver();
    }

    /**
     * Expects "scanOrdinal_frequencyOrdinal_days_minutes", for example "2_1_3_540" gives scan type
     * ordinal 2, WEEKLY, day 3 and minute 540 (09:00).
     */
    private void parseSchedule(String scheduleStr, GroupInfo info) {
        String[] params = scheduleStr.split("_");

        // Fewer than four parts, including an empty string, resets the schedule to weekly quick
        // scan on day 7 at minute 0.
        if (params == null || params.length < 4) {
            info.setScanType(ActionController.ActionType.PCSAFE_QUICK_SCAN);
            info.setFrequency(ScheduleType.WEEKLY);
            info.setScheduleDays(7);
            info.setScheduleMinutes(0);
            return;
        }
        // Fields are set in order, so if a later part is not a number or an ordinal is out of
        // range, the earlier fields keep their new values and the rest keep their previous ones.
        try {
            info.setScanType(ActionController.ActionType.fromOrdinal(Integer.valueOf(params[0])));
            info.setFrequency(ScheduleType.fromOrdinal(Integer.valueOf(params[1])));
            info.setScheduleDays(Integer.valueOf(params[2]));
            info.setScheduleMinutes(Integer.valueOf(params[3]));
        } catch (Exception ex) {
            Logger.error("Connect.GroupManager", Log.getStackTraceString(ex));
        }
    }

    /**
     * Inverse of parseSchedule; scan type and frequency must be non-null or ordinal() throws.
     */
    private String formatSchedule(GroupInfo info) {
        return String.valueOf(info.getScanType().ordinal()) + "_" +
                String.valueOf(info.getFrequency().ordinal()) + "_" +
                String.valueOf(info.getScheduleDays()) + "_" +
                String.valueOf(info.getScheduleMinutes());
    }

    /**
     * Rows update an existing GroupInfo when the gid is already in the map, so in-memory fields
     * the table does not hold are kept; groups absent from the table are never removed.
     */
    public void loadFromDb() {
        Cursor cursor = resolver.query(DeviceGroupProvider.DeviceGroupColumns.contentUri, null, null, null, null);

        Logger.info("Connect.GroupManager",
                "+load from " + DeviceGroupProvider.DeviceGroupColumns.contentUri + " : " + cursor.getCount());

        while (cursor.moveToNext()) {
            String gid = cursor.getString(cursor.getColumnIndex("gid"));
            GroupInfo info;
            if (groupMap.containsKey(gid)) {
                info = groupMap.get(gid);
            } else {
                info = new GroupInfo();
            }

            info.setIconPath(cursor.getString(cursor.getColumnIndex("icon_path")));
            info.setName(cursor.getString(cursor.getColumnIndex("name")));

            info.setGid(gid);

            int autoRepairInt = cursor.getInt(cursor.getColumnIndex("auto_repair"));
            // Any non-zero value counts as enabled.
            if (autoRepairInt == 0) {
                info.setAutoRepair(false);
            } else {
                info.setAutoRepair(true);
            }

            // A null schedule column leaves the current schedule, constructor defaults for a new
            // group, untouched.
            if (cursor.getString(cursor.getColumnIndex("schedule_scan")) != null) {
                parseSchedule(
                        cursor.getString(cursor.getColumnIndex("schedule_scan")),
                        info
                );
            }
            putGroup(gid, info);
        }

        cursor.close();
        Logger.info("Connect.GroupManager", "-load from DB");
    }

    /**
     * autoRepair is unboxed here, so it must be non-null when the group is saved.
     */
    private void saveToDb(GroupInfo info, ContentResolver resolver) {
        ContentValues values = new ContentValues();

        values.put("name", info.getName());
        values.put("gid", info.getGid());
        values.put("icon_path", info.getIconPath());

        int autoRepair = info.isAutoRepair() ? 1 : 0;
        values.put("auto_repair", autoRepair);

        values.put("schedule_scan", formatSchedule(info));
        Logger.info("Connect.GroupManager", "insert to db: " + info);
        resolver.insert(DeviceGroupProvider.DeviceGroupColumns.contentUri, values);
    }

    public void updateGroup(final GroupInfo group) {
        Logger.debug("Connect.GroupManager", "updateGroup(), " + group.toString());
        // The group is read on the worker thread when the task runs, so changes made to it before
        // then are what gets saved.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveToDb(group, resolver);
            }
        });
    }

    public int getGroupCount() {
        return groupMap.size();
    }

    /**
     * Sets the gid on the object so it always matches its map key, overwriting any earlier entry
     * with that id.
     */
    void putGroup(String gid, GroupInfo group) {
        group.setGid(gid);
        groupMap.put(gid, group);
    }

    public boolean containsGroup(String groupId) {
        return groupMap.containsKey(groupId);
    }

    public GroupInfo getGroup(String groupID) {
        if (groupID == null) {
            return null;
        }

        return groupMap.get(groupID);
    }

    public List<DeviceInfo> getDevicesInGroup(String groupId) {
        List<DeviceInfo> result = new ArrayList<>();

        for (DeviceInfo device : AppState.getInstance().deviceManager.getAllDevices()) {
            if (device.getMacAddress() != null && device.getMacAddress().equals(groupId)) {
                result.add(device);
            }
        }

        return result;
    }

    /**
     * The new group exists only in memory until it is passed to updateGroup.
     */
    public String createGroup(String defaultName) {
        // Generate ids until one is not taken yet
        String id = String.valueOf(UiUtils.generateId());
        // Retries until the id is unused in memory; ids only in the provider and not yet loaded
        // are not checked.
        while (groupMap.containsKey(id)) {
            id = String.valueOf(UiUtils.generateId());
        }

        GroupInfo info = new GroupInfo();
        info.setIconPath(null);
        info.setName(defaultName);
        info.setAutoRepair(true);

        putGroup(id, info);

        return id;
    }

    /**
     * Each device adds to at most one of the three counts, and the text always starts with the
     * total, then lists only non-zero counts.
     */
    public GroupSummary buildSummary(String gid) {
        GroupSummary summary = new GroupSummary();
        List<DeviceInfo> devices = getDevicesInGroup(gid);

        for (DeviceInfo info : devices) {
            switch (info.getRiskLevel()) {
                case DANGEROUS:
                    summary.dangerousCount++;
                    break;

                case WARNING:
                    summary.warningCount++;
                    break;

                case GREAT:
                    summary.goodCount++;
                    break;

                default:
                    break;
            }
        }

        // With five devices, two dangerous and three good, the text becomes "<total> : 5,
        // <dangerous> : 2, <good> : 3", where each label comes from a string resource.
        StringBuilder builder = new StringBuilder();

        builder.append(context.getString(R.string.security_status_total)).append(" : ")
                .append(String.valueOf(devices.size()));

        if (summary.dangerousCount > 0) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(context.getString(R.string.security_status_dangerous)).append(" : ")
                    .append(String.valueOf(summary.dangerousCount));
        }

        if (summary.warningCount > 0) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(context.getString(R.string.security_status_warning)).append(" : ")
                    .append(String.valueOf(summary.warningCount));
        }

        if (summary.goodCount > 0) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(context.getString(R.string.security_status_good)).append(" : ")
                    .append(String.valueOf(summary.goodCount));
        }

        summary.summary = builder.toString();
        return summary;
    }

    /**
     * Returns the localized label for the frequency; a null frequency throws from the switch.
     */
    public static String getScheduleName(Context context, ScheduleType frequency) {
        switch (frequency) {
            case MONTHLY:
                return context.getString(R.string.monthly_text);

            case DAILY:
                return context.getString(R.string.daily_text);

            case WEEKLY:
                return context.getString(R.string.weekly_text);

            default:
                return null;
        }
    }

    /**
     * MONTHLY returns the day number as text, DAILY has no detail, and WEEKLY maps 1..7 to
     * Monday..Sunday, with any other value giving null.
     */
    public static String getScheduleDetail(Context context, ScheduleType frequency, int detail) {
        if (frequency == ScheduleType.MONTHLY) {
            return String.valueOf(detail);
        }

        if (frequency == ScheduleType.DAILY) {
            return null;
        }

        switch (detail) {
            case 1:
                return context.getString(R.string.monday_text);

            case 2:
                return context.getString(R.string.tuesday_text);

            case 3:
                return context.getString(R.string.wednesday_text);

            case 4:
                return context.getString(R.string.thursday_text);

            case 5:
                return context.getString(R.string.friday_text);

            case 6:
                return context.getString(R.string.saturday_text);

            case 7:
                return context.getString(R.string.sunday_text);

            default:
                return null;
        }
    }

    /**
     * Formats a number of minutes as an "HH:mm" time string.
     */
    public static String formatTime(long minutes) {
        // For example 605 minutes gives hour 10 and minute 5, formatted as "10:05"; values of 1440
        // or more give hours above 23.
        long hour = minutes / 60;
        long min = minutes % 60;

        return String.format(Locale.getDefault(), "%02d:%02d", hour, min);
    }
}
