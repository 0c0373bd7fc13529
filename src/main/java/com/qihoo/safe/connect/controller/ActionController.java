/*
 * Registers one task function per ActionType, fixes the order in which they appear as menu
 * actions, and routes commands, results and state changes to them. Single-task calls such as
 * executeAction, dispatchAction, getTaskResult, addTaskResult and clearResult look the task up by
 * category in the actions map. Enabling, locking, counting, response handling and cancelling
 * instead fan out over every registered task that is a BaseControlFunc. Menu lists for a device or
 * group come from the sequence list, filtered by each task's target scope and by comparing the
 * peer's protocol version with the task's feature id. Devices, connections and messages are
 * reached through the AppState singleton.
 */
package com.qihoo.safe.connect.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.callback.StateCallback;
import com.qihoo.safe.connect.task.BaseControlFunc;
import com.qihoo.safe.connect.task.BaseTaskFunc;
import com.qihoo.safe.connect.task.MessageFunc;
import com.qihoo.safe.connect.task.PcSafeFullCheckFunc;
import com.qihoo.safe.connect.task.PcSafeFullScanFunc;
import com.qihoo.safe.connect.task.PcSafeQuickScanFunc;
import com.qihoo.safe.connect.task.PcSafeUpdateFunc;
import com.qihoo.safe.connect.task.ScreenshotFunc;
import com.qihoo.safe.connect.task.ScreenshotTask;
import com.qihoo.safe.connect.task.SettingsFunc;
import com.qihoo.safe.connect.task.TaskResult;
import com.qihoo.safe.connect.task.TextMessageFunc;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionController {

    public final String separator = "||";

    public enum ControlCommand {
        CONTROL_START_COMMAND,
        SCAN_COMMAND,
        REPAIR_COMMAND,
        REPAIR_IGNORE_COMMAND,
        RELEASE_CONTROL_COMMAND,
        CANCEL_CONTROL_COMMAND,
        STOP_COMMAND,
        FINISH_COMMAND,
        TRIGGER_COMMAND,
    }

    public enum ActionType {
        UNKNOWN, PCSAFE_FULL_CHECK, PCSAFE_QUICK_SCAN, PCSAFE_FULL_SCAN, PCSAFE_UPDATE, MESSAGE, SETTINGS, SCREENSHOT, TEXT_MESSAGE;

        /**
         * Maps a stored ordinal back to its constant by declaration order, so 0 gives UNKNOWN and
         * 8 gives TEXT_MESSAGE. Reordering or inserting constants changes what stored ordinals
         * mean, and values outside 0..8 throw.
         */
        public static ActionType fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= values().length)
                throw new IndexOutOfBoundsException("Invalid ordinal");
            return values()[ordinal];
        }
    }

    /**
     * Keyed by each task's own getCategory value; a later task reporting the same category
     * replaces the earlier one.
     */
    private Map<ActionType, BaseTaskFunc> actions = new HashMap<>();
    /**
     * Menu order of actions. Index 0 is the default action and is left out of the per-device and
     * per-group lists.
     */
    private List<BaseTaskFunc> sequence;



    public ActionController() {
        // 注册任务
        registerTask(new PcSafeFullCheckFunc());
        registerTask(new PcSafeQuickScanFunc());
        registerTask(new MessageFunc());
        registerTask(new SettingsFunc());
        registerTask(new TextMessageFunc());
        registerTask(new PcSafeFullScanFunc());
        registerTask(new PcSafeUpdateFunc());
        registerTask(new ScreenshotFunc());

        // Must run after the registrations, because it fetches the task stored under SCREENSHOT
        // from actions and would fail on a missing entry.
        setScreenshotCallback();

        // 设置任务菜单显示顺序
        sequence = new ArrayList<>();
        sequence.add(actions.get(ActionType.PCSAFE_FULL_CHECK));
        sequence.add(actions.get(ActionType.MESSAGE));
        sequence.add(actions.get(ActionType.PCSAFE_FULL_SCAN));
        sequence.add(actions.get(ActionType.PCSAFE_QUICK_SCAN));
        sequence.add(actions.get(ActionType.PCSAFE_UPDATE));
        sequence.add(actions.get(ActionType.SETTINGS));
    }

    // 设置消息返回结果截图的超时回调
    private void setScreenshotCallback() {
        // On timeout for a device uid, a pending screenshot task found through the connection
        // controller becomes a rejected, already-read screenshot message. With no pending task
        // nothing happens.
        actions.get(ActionType.SCREENSHOT).addTimeoutCallback(new MessageManager.TimeoutListener() {
            @Override
            public void onTimeout(String uid) {
                DeviceInfo targetDevice = AppState.getInstance().deviceManager.getDevice(uid);
                ScreenshotTask task = (ScreenshotTask) AppState.getInstance().connectionController.getTaskResult(ActionType.SCREENSHOT, targetDevice);

                if (task != null) {
                    AppState.getInstance().pushController.trackEvent(AppState.getInstance().application, "Message", "Screenshot_Timeout");

                    MessageManager.DeviceMessage reject = new MessageManager.DeviceMessage();
                    // The type is changed on the task itself before serialising, so the JSON
                    // content carries the reject type.
                    task.taskType = BaseTaskFunc.TaskType.REJECT_TASK;
                    reject.content = JsonHelper.ScreenshotJson.toJson(task);
                    // Dated at the task's start time rather than at the moment of the timeout.
                    reject.date = task.startTime;
                    reject.status = MessageManager.MessageStatus.READ;
                    reject.type = MessageManager.MessageType.TRIGGER_SCREENSHOT;
                    AppState.getInstance().scanController.updateMessage(uid, reject, false);
                }
            }
        });
    }

    public BaseTaskFunc getAction(ActionType actionType) {
        return actions.get(actionType);
    }

    // 已注册的每个任务
    private void registerTask(BaseTaskFunc task) {
        actions.put(task.getCategory(), task);
    }

    /**
     * Returns the pendingCount of the first registered task holding a result for the device. A
     * null device, or no results, gives the UiUtils default. HashMap iteration order is
     * unspecified, so when several tasks hold results this code does not fix which count is
     * returned.
     */
    public int getDefaultCode(DeviceInfo device) {
        int defaultId = UiUtils.getDefaultCode();
        if (device != null) {
            for (ActionType t : actions.keySet()) {
                TaskResult r = actions.get(t).getResult(device.getUid());
                if (r != null) {
                    defaultId = r.pendingCount;
                    break;
                }
            }
        }
        return defaultId;
    }

    // 修复设备的指定任务
    public void executeAction(ActionType category, ControlCommand cc, DeviceInfo device, Object ...args) {
        // An unknown category is ignored. Any exception thrown by the task is logged and
        // swallowed, so callers never see a failure.
        BaseTaskFunc t = actions.get(category);
        if (t != null) {
            try {
                t.executeCommand(cc, device, args);
            } catch (Exception e) {
                Logger.error("Connect.ActionController", Log.getStackTraceString(e));
            }
        }
    }

    // 修复设备组的指定任务
    public void dispatchAction(ActionType category, ControlCommand cc, GroupManager.GroupInfo group, StateCallback callback, Object ...args) {
        // Same lookup and error handling as executeAction, but for a device group, with state
        // reported through the callback.
        BaseTaskFunc t = actions.get(category);
        if (t != null) {
            try {
                t.dispatchCommand(cc, group, callback, args);
            } catch (Exception e) {
                Logger.error("Connect.ActionController", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Returns the first menu entry, or null when sequence is empty; the device argument plays no
     * part in the choice.
     */
    public BaseTaskFunc getDefaultActionFor(DeviceInfo device) {
        if (sequence != null && sequence.size() != 0)
            return sequence.get(0);

        return null;
    }

    public BaseTaskFunc getDefaultAction() {
        if (sequence != null && sequence.size() != 0)
            return sequence.get(0);

        return null;
    }

    public List<BaseTaskFunc> getActionsForGroup(GroupManager.GroupInfo group) {
        List<BaseTaskFunc> availableActions = new ArrayList<>();

        // Ends as the lowest protocol version in the group, reading an empty or unparsable
        // version as 1, and 1 for an empty group. For example, versions "1.5" and "2" give 1.5.
        float lowestVer = Float.MAX_VALUE;
        List<DeviceInfo> allDevices = AppState.getInstance().notificationController.getDevicesInGroup(group.getGid());

        for (DeviceInfo d : allDevices) {
            float ver = 1;
            try {
                if (!d.getProtocolVersion().isEmpty()) {
                    ver = Float.valueOf(d.getProtocolVersion());
                }
            } catch (Exception e) {
                Logger.debug("Connect.ActionController", Log.getStackTraceString(e));
            }
            if (ver < lowestVer)
                lowestVer = ver;
        }
        if (lowestVer == Float.MAX_VALUE)
            lowestVer = 1;

        // A sequence holding only the default entry yields an empty list.
        if (sequence == null || sequence.size() <= 1)
            return availableActions;

        // Starts at 1 to skip the default action. A task qualifies when its scope is ALL or GROUP
        // and the lowest version is at least its feature id parsed as a float, e.g. a lowest
        // version of 1.5 admits feature id "1" but not "2".
        for (int i = 1; i < sequence.size(); i++) {
            if ((sequence.get(i).getScope() == BaseTaskFunc.TargetScope.ALL ||
                    sequence.get(i).getScope() == BaseTaskFunc.TargetScope.GROUP) &&
                    lowestVer >= Float.valueOf(sequence.get(i).getFeatureId())) {
                availableActions.add(sequence.get(i));
            }
        }

        return availableActions;
    }

    public List<BaseTaskFunc> getActionsForDevice(DeviceInfo device) {
        List<BaseTaskFunc> availableActions = new ArrayList<>();

        // An empty or unparsable protocol version counts as 1; parse failures are only logged.
        float deviceVer = 1;
        try {
            if (!device.getProtocolVersion().isEmpty())
                deviceVer = Float.valueOf(device.getProtocolVersion());
        } catch (Exception e) {
            Logger.warn("Connect.ActionController", Log.getStackTraceString(e));
        }

        if (sequence == null || sequence.size() <= 1)
            return availableActions;

        // Same filter as getActionsForGroup, but with scope ALL or DEVICE and the device's own
        // version, e.g. version "2" admits a task with feature id "1.5".
        for (int i = 1; i < sequence.size(); i++) {
            if ((sequence.get(i).getScope() == BaseTaskFunc.TargetScope.ALL ||
                    sequence.get(i).getScope() == BaseTaskFunc.TargetScope.DEVICE) &&
                    deviceVer >= Float.valueOf(sequence.get(i).getFeatureId())) {
                // PCWS devices never get the MESSAGE action, even when scope and version allow it.
                if (device.getProduct() == DeviceInfo.Product.PRODUCT_PCWS
                        && sequence.get(i).getCategory() == ActionType.MESSAGE) {
                    continue;
                }
                availableActions.add(sequence.get(i));
            }
        }

        return availableActions;
    }

    /**
     * Searches only the menu sequence, so registered categories outside it, such as SCREENSHOT or
     * TEXT_MESSAGE, give null here and 0 from getTextRes.
     */
    public String getActionName(Context context, ActionType actionType) {
        for (BaseTaskFunc func : sequence) {
            if (func.getCategory() == actionType) {
                return context.getString(func.getButtonTextRes());
            }
        }
        return null;
    }

    public int getTextRes(ActionType actionType) {
        for (BaseTaskFunc func : sequence) {
            if (func.getCategory() == actionType) {
                return func.getButtonTextRes();
            }
        }
        return 0;
    }

    // 设置所有控制任务的启用状态
    public void setAllEnabled(boolean enable) {
        // Only BaseControlFunc tasks carry an enabled state; other tasks are skipped.
        for (ActionType k : actions.keySet()) {
            if (actions.get(k) instanceof BaseControlFunc) {
                BaseControlFunc func = ((BaseControlFunc)actions.get(k));
                func.setEnabled(enable);
            }
        }
    }

    // 按key设置控制任务的启用状态
    public void setEnabled(String key, boolean enable) {
        // The key is passed to every control task, and each task applies it to its own state.
        for (ActionType k : actions.keySet()) {
            if (actions.get(k) instanceof BaseControlFunc) {
                BaseControlFunc func = ((BaseControlFunc)actions.get(k));
                func.setEnabled(key, enable);
            }
        }
    }

    // 汇总所有控制任务的计数
    public int getTotalCount() {
        // Sums getResultCount over control tasks only.
        int count = 0;
        for (ActionType k : actions.keySet()) {
            if (actions.get(k) instanceof BaseControlFunc) {
                BaseControlFunc func = ((BaseControlFunc)actions.get(k));
                count += func.getResultCount();
            }
        }

        return count;
    }

    // 清除设备的任务结果
    public void clearResult(ActionType key, DeviceInfo device) {
        // An unregistered key is ignored.
        if (actions.containsKey(key))
            actions.get(key).removeDeviceResult(device);
    }

    // 获取设备的任务结果
    public TaskResult getTaskResult(ActionType key, DeviceInfo device) {
        BaseTaskFunc func = actions.get(key);
        if (func != null) {
            // The device must be non-null here; an unregistered key yields null.
            return func.getResult(device.getUid());
        }

        return null;
    }

    public BaseTaskFunc.TaskType getCurrentTaskType(ActionType key, DeviceInfo device) {
        BaseTaskFunc func = actions.get(key);
        if (func != null) {
            return func.getCurrentTask(device);
        }

        // Unregistered keys report NOTHING_TASK.
        return BaseTaskFunc.TaskType.NOTHING_TASK;
    }

    /**
     * Synchronized on this controller, as are unlockAll and isRunning, so a lock sweep, an unlock
     * sweep and a running check never interleave with each other.
     */
    public synchronized void lockAll(String uid) {
        for (ActionType k: actions.keySet()) {
            if (actions.get(k) instanceof BaseControlFunc) {
                BaseControlFunc func = (BaseControlFunc) actions.get(k);
                if (func != null) {
                    func.lockKey(uid);
                }
            }
        }
    }

    public synchronized void unlockAll(String uid) {
        for (ActionType k: actions.keySet()) {
            if (actions.get(k) instanceof BaseControlFunc) {
                BaseControlFunc func = (BaseControlFunc) actions.get(k);
                if (func != null) {
                    func.unlockKey(uid);
                }
            }
        }
    }

    // 是否有控制任务正在处理该设备
    public synchronized boolean isRunning(String remoteUid) {
        // True as soon as any control task holds a result for the uid.
        for (ActionType k: actions.keySet()) {
            if (actions.get(k) instanceof BaseControlFunc) {
                BaseControlFunc func = (BaseControlFunc) actions.get(k);
                if (func != null && func.hasResult(remoteUid))
                    return true;
            }
        }

        return false;
    }

    public void dispatchCommand(DeviceInfo device, ResponseCallback.Result message) {
        // Every control task receives the response, and each decides for itself whether the
        // response concerns it.
        for (ActionType k : actions.keySet()) {
            if (actions.get(k) instanceof BaseControlFunc) {
                ((BaseControlFunc)actions.get(k)).handleResponse(device, message);
            }
        }
    }

    /**
     * Drops every control task's local state for the device; result may be null, as in
     * clearControl.
     */
    public void closeConnection(DeviceInfo device, ResponseCallback.Result result) {
        for (ActionType k : actions.keySet()) {
            if (actions.get(k) instanceof BaseControlFunc) {
                ((BaseControlFunc) actions.get(k)).clearControl(device, result);
            }
        }
    }

    // Releasing (controlled false) cancels the control tasks holding a result for the device
    public void setControlled(String uid, boolean controlled) {
        for (ActionType k : actions.keySet()) {
            // Passing true leaves every task untouched.
            if (!controlled && actions.get(k) instanceof BaseControlFunc && actions.get(k).hasResult(uid)) {
                ((BaseControlFunc) actions.get(k)).cancelControl(uid, false);
            }
        }
    }

    /**
     * Cancels the controls of every control task, forwarding wait to each.
     */
    public void closeAll(boolean wait) {
        for (ActionType k : actions.keySet()) {
            if (actions.get(k) instanceof BaseControlFunc) {
                ((BaseControlFunc) actions.get(k)).cancelAllControls(wait);
            }
        }
    }

    /**
     * A null device or an unknown category drops the result without any log.
     */
    public void addTaskResult(ActionType category, DeviceInfo device, TaskResult result) {
        if (device != null) {
            BaseTaskFunc t = actions.get(category);
            if (t != null) {
                t.addResult(device.getUid(), result);
            }
        }
    }

    public void requestReload(String remoteUid) {
        // The reload request goes to the handler of the device's top activity listener as message
        // code 11. Without a listener or handler the request is only logged.
        DeviceManager.ActivityListener l = AppState.getInstance().deviceManager.getTopListener(remoteUid);
        if (l == null) {
            Logger.info("Connect.ActionController", "Don't set reload handler");
            return;
        }
        Handler remoteHandler = l.handler;
        if (remoteHandler != null) {
            Message msg = remoteHandler.obtainMessage(11);
            remoteHandler.sendMessage(msg);
        } else {
            Logger.error("Connect.ActionController", "Null reload handler");
        }
    }

    /**
     * Only control tasks count; tasks of other kinds that hold results are ignored.
     */
    public boolean hasResult(DeviceInfo remote) {
        for (ActionType c : actions.keySet()) {
            if (actions.get(c) instanceof BaseControlFunc) {
                if (actions.get(c).getResult(remote.getUid()) != null)
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns the counter of the first control task with a result for the device, else the UiUtils
     * default. With several such tasks, HashMap iteration order decides.
     */
    public int getResultCode(DeviceInfo remote) {
        for (ActionType c : actions.keySet()) {
            if (actions.get(c) instanceof BaseControlFunc) {
                if (actions.get(c).getResult(remote.getUid()) != null)
                    return actions.get(c).getResult(remote.getUid()).counter;
            }
        }

        return UiUtils.getDefaultCode();
    }

    /**
     * Sends the command to each function type the device reports as active. Because executeAction
     * swallows exceptions, one failing task does not stop the rest.
     */
    public void executeCommand(ControlCommand cc, DeviceInfo device, Object ...args) {
        for (ActionType type : device.getActiveFunctions()) {
            Logger.debug("Connect.ActionController", "executeWaitControl: " + type);
            executeAction(type, cc, device, args);
        }
    }
}
