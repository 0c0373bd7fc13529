/*
 * Base for remote tasks run per device: keeps a table of TaskResult records keyed by device uid, a
 * set of busy keys, timeout listeners and display settings that subclasses fill in.
 * dispatchCommand fans a command out to the online members of a group. It wraps the first
 * ResponseCallback argument so the group's StateCallback hears back once the countdown ends, and
 * hands each device to the subclass's executeCommand. The results table is guarded by locking on
 * the map itself, and every access to it in these classes goes through such a synchronized block.
 */
package com.qihoo.safe.connect.task;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.DeviceStatus;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.GroupManager;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.callback.StateCallback;
import com.qihoo.safe.connect.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseTaskFunc {
    /**
     * Maps a device uid to its current task record; readers and writers lock on this map,
     * including subclasses that touch it directly.
     */
    protected Map<String, TaskResult> results = new HashMap<>();

    public static enum TaskType {
        NOTHING_TASK, SPEEDUP_TASK, SCAN_VIRUS_TASK, TRASH_TASK,
        FINISH_TASK, CANCEL_TASK, CONNECTING_TASK, WAITING_TASK, REJECT_TASK,
        FAILED_TASK;

        /**
         * Cached copy of values(), since each values() call builds a new array.
         */
        public static final TaskType[] ALL_TASKS = TaskType.values();
    }

    public static enum TargetScope {
        ALL,
        GROUP,
        DEVICE
    }

    /**
     * Keys marked busy by lockKey; the set is synchronized, and its three accessors are also
     * synchronized on this object.
     */
    private Set<String> busyKeys = Collections.synchronizedSet(new HashSet<String>());

    protected TaskType currentTask = TaskType.NOTHING_TASK;
    protected int typeCode = 0;
    protected int titleRes = 0;
    protected int buttonTextRes = 0;
    protected String featureId = "1";
    /**
     * Which targets the task applies to; ALL unless a subclass changes it.
     */
    protected TargetScope scope = TargetScope.ALL;

    /**
     * Listeners handed to the scan monitor when a scan starts, as VirusScanFunc does; the list is
     * synchronized so add and remove can run from any thread.
     */
    protected List<MessageManager.TimeoutListener> timeoutCallbacks = Collections.synchronizedList(
            (List<MessageManager.TimeoutListener>) new ArrayList<MessageManager.TimeoutListener>());

    /**
     * 600 * 1000 = 600000 ms, that is ten minutes, passed as the monitor timeout.
     */
    protected int timeoutMillis = 600 * 1000;

    /**
     * Selects which per-category active status is read and written on DeviceInfo.
     */
    private ActionController.ActionType category = ActionController.ActionType.UNKNOWN;

    public BaseTaskFunc(ActionController.ActionType type) {
        category = type;
    }

    public String getFeatureId() {
        return featureId;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getButtonTextRes() {
        return buttonTextRes;
    }

    public void setButtonTextRes(int value) {
        buttonTextRes = value;
    }

    public TargetScope getScope() {
        return scope;
    }

    public void addTimeoutCallback(MessageManager.TimeoutListener callback) {
        Logger.debug("Connect.BaseFunc", "addOnTimeoutCallback() : " + callback);
        timeoutCallbacks.add(callback);
    }

    public void removeTimeoutCallback(MessageManager.TimeoutListener callback) {
        Logger.debug("Connect.BaseFunc", "removeOnTimeoutCallback() : " + callback);
        this.timeoutCallbacks.remove(callback);
    }

    public ActionController.ActionType getCategory() {
        return category;
    }

    /**
     * True only when the device manager knows the uid and the device's status for this task's
     * category is scanning; an unknown uid yields false.
     */
    public boolean isDeviceScanning(String uid) {
        DeviceInfo device = AppState.getInstance().deviceManager.getDevice(uid);
        return device != null && device.getActiveStatus(category) == DeviceStatus.ActiveState.DEVICE_ACTIVE_SCANNING;
    }

    public synchronized void lockKey(String key) {
        busyKeys.add(key);
    }

    public synchronized void unlockKey(String key) {
        busyKeys.remove(key);
    }

    public synchronized boolean isLocked(String key) {
        return busyKeys.contains(key);
    }

    public abstract void executeCommand(ActionController.ControlCommand command, DeviceInfo deviceInfo, Object... args);

    /**
     * Returns null for a null uid or for a uid with no record.
     */
    public TaskResult getResult(String uid) {
        TaskResult result = null;

        if (uid != null) {
            synchronized (results) {
                if (results.containsKey(uid)) {
                    result = results.get(uid);
                }
            }
        }

        return result;
    }

    /**
     * A null uid is ignored apart from the log line; an existing record for the uid is replaced.
     */
    public void addResult(String uid, TaskResult result) {
        if (uid != null) {
            synchronized (results) {
                results.put(uid, result);
            }
        }

        Logger.debug("Connect.BaseFunc", "addResult(): " + uid);
    }

    /**
     * Null or unknown uids change nothing; only the debug log runs.
     */
    protected void removeResult(String uid) {
        if (uid != null) {
            synchronized (results) {
                if (results.containsKey(uid)) {
                    results.remove(uid);
                }
            }
        }

        Logger.debug("Connect.BaseFunc", "removeResult(): " + uid);
    }

    /**
     * Zeroes only pendingCount; task type, result code and counter are kept. getResult takes the
     * same lock again, which Java allows because monitors are reentrant.
     */
    protected void resetResult(String uid) {
        synchronized (results) {
            if (results.containsKey(uid)) {
                TaskResult result = getResult(uid);

                if (result != null) {
                    result.resetPendingCount();
                }
            }
        }
    }

    public int getResultCount() {
        synchronized (results) {
            return results.size();
        }
    }

    public boolean hasResult(String uid) {
        synchronized (results) {
            return results.containsKey(uid);
        }
    }

    public void removeDeviceResult(DeviceInfo deviceInfo) {
        removeResult(deviceInfo.getUid());
    }

    /**
     * Returns NOTHING_TASK when no record exists. For a PCWS product whose record says
     * SCAN_VIRUS_TASK, the stored type itself is rewritten to TRASH_TASK, so later readers of that
     * record also see TRASH_TASK.
     */
    public TaskType getCurrentTask(DeviceInfo deviceInfo) {
        TaskResult resultContainer = getResult(deviceInfo.getUid());

        if (resultContainer == null) {
            Logger.warn("Connect.BaseFunc", "getCurrentTask(), empty resultContainer");
            return TaskType.NOTHING_TASK;
        }

        if (deviceInfo.getProduct() == DeviceInfo.Product.PRODUCT_PCWS
                && resultContainer.taskType == BaseTaskFunc.TaskType.SCAN_VIRUS_TASK) {
            resultContainer.taskType = TaskType.TRASH_TASK;
        }
        return resultContainer.taskType;
    }

    public void dispatchCommand(
            ActionController.ControlCommand command, GroupManager.GroupInfo groupInfo,
            StateCallback executeCallback, Object... args) {

        // onStart is sent before the device lookup, even when no device will be contacted.
        if (executeCallback != null) {
            executeCallback.onStart();
        }

        List<DeviceInfo> devices = AppState.getInstance().notificationController.getDevicesInGroup(groupInfo.getGid());
        // Devices with status 16384 are offline and skipped
        List<DeviceInfo> rawDevices = filterDevices(devices, 16384);
        // With no online device nothing is executed; the callback gets code 0 and the offline
        // warning text at once.
        if (rawDevices.size() == 0) {
            ResponseCallback.Result result = new ResponseCallback.Result();

            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_some_offline_warning_text);
            if (executeCallback != null) {
                executeCallback.onResult(result);
            }
        } else {
            // Some but not all devices are offline: the caller is told OFFLINE and the online ones
            // still run. Example: three devices in the group, one offline, so OFFLINE is reported
            // and two devices are executed.
            if (rawDevices.size() != devices.size() && executeCallback != null) {
                executeCallback.onStateChanged(StateCallback.State.OFFLINE);
            }

            for (DeviceInfo deviceInfo : rawDevices) {

                Logger.debug("Connect.BaseFunc", "Trigger  : " + deviceInfo);

                // Only the first ResponseCallback in args is wrapped, and args is changed in
                // place; each wrapper starts its count at the number of online devices.
                for (int i = 0; i < args.length; ++i) {
                    if (args[i] instanceof ResponseCallback) {
                        //Need countdown in order for a response
                        args[i] = new CountdownCallback((ResponseCallback) args[i], executeCallback, rawDevices.size(), deviceInfo);
                        break;
                    }
                }

                executeCommand(command, deviceInfo, args);
            }
        }
    }

    /**
     * Keeps, in order, the devices whose status differs from networkState; the input list is not
     * changed.
     */
    private List<DeviceInfo> filterDevices(List<DeviceInfo> deviceInfos, int networkState) {
        List<DeviceInfo> rawDevices = new ArrayList<>();

        for (DeviceInfo deviceInfo : deviceInfos) {
            if (deviceInfo.getStatus() != networkState) {
                rawDevices.add(deviceInfo);
            }
        }

        return rawDevices;
    }

    /**
     * Sits between a device's reply and the caller: it forwards each call to the wrapped
     * ResponseCallback and reports to the group StateCallback once its own count reaches zero.
     * Example: with one online device the count starts at 1, the first onResult drops it to 0, and
     * the StateCallback receives that same result.
     */
    private class CountdownCallback extends ResponseCallback {
        private ResponseCallback delegate;
        private StateCallback callback;
        private DeviceInfo deviceInfo = null;

        private int remaining = 0;

        public CountdownCallback(ResponseCallback delegate, StateCallback callback, int remaining, DeviceInfo deviceInfo) {
            this.delegate = delegate;
            this.callback = callback;
            this.remaining = remaining;
            this.deviceInfo = deviceInfo;
        }

        @Override
        public void onStart() {
            if (delegate != null) {
                // Gives the wrapped callback, through attachment, the device this wrapper was made
                // for before its onStart runs.
                delegate.attachment = deviceInfo;
                delegate.onStart();
            }
        }

        @Override
        public void onResult(Result result) {
            if (delegate != null) {
                delegate.onResult(result);
            }

            remaining--;

            // Once the count is at or below zero, every further result is also passed to the
            // StateCallback.
            if (remaining <= 0 && callback != null) {
                callback.onResult(result);
            }
        }
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }
}
