/*
 * Drives a remote full examination on a device. executeCommand routes the repair, ignore and
 * finish commands here, and startScan, finishCheck and queryStatus override the base class's
 * hooks. Each request is built by ProtobufHelper and sent through RemoteRequestHandler, and the
 * reply is parsed into a ResponseCallback.Result whose code 1 means success; the examination state
 * in the reply then sets the device's active status. A per-device FullCheckState, found by uid,
 * holds the item lists, the ignored ids and pendingCount that collectIds, updateTaskType and
 * triggerRepair3 share. The "exam_scan_result" and "exam_clean_result" monitors are stopped by
 * finishCheck and removeDeviceResult.
 */
package com.qihoo.safe.connect.task;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.DeviceStatus.ActiveState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.ActionController.ControlCommand;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.task.BaseTaskFunc.TaskType;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload;

/**
 * Full Check operation controller
 */
public class PcSafeFullCheckFunc extends BaseControlFunc {

    private static final String mLogTag = "Connect.PCSafeFullCheckFunc";

    public PcSafeFullCheckFunc() {
        super(ActionController.ActionType.PCSAFE_FULL_CHECK);
        // The task starts as SPEEDUP_TASK. timeoutMillis of 7200000 ms, which is two hours, is the
        // limit given to the scan monitor in startScan.
        currentTask = TaskType.SPEEDUP_TASK;
        titleRes = R.string.ic_fullcheck;
        buttonTextRes = R.string.dashboard_checkup_btn_text;
        featureId = "1";
        timeoutMillis = 7200000;
    }

    @Override
    public void executeCommand(ControlCommand cmd, DeviceInfo info, Object... args) {
        switch (cmd) {
            case REPAIR_COMMAND:
                // REPAIR_COMMAND accepts either a null varargs array or exactly one
                // ResponseCallback. Any other shape throws IllegalArgumentException before
                // anything is sent.
                if (args != null) {
                    if (args.length != 1 ||
                            !(args[0] instanceof ResponseCallback)) {
                        throw new IllegalArgumentException();
                    }
                    triggerRepair3(info, (ResponseCallback) args[0]);
                } else {
                    triggerRepair3(info, null);
                }
                break;
            case REPAIR_IGNORE_COMMAND:
                ignoreRepair(info);
                break;
            case FINISH_COMMAND:
                // FINISH_COMMAND requires exactly one argument, and that argument must be a
                // ResponseCallback.
                if (args.length != 1 ||
                        !(args[0] instanceof ResponseCallback)) {
                    throw new IllegalArgumentException();
                }
                finish(info, (ResponseCallback) args[0]);
                break;
            // Every other command, including the trigger and stop commands, is handled by the base
            // class.
            default:
                super.executeCommand(cmd, info, args);
                break;
        }
    }

    @Override
    protected void startScan(final DeviceInfo info, final ResponseCallback callback) {
        // If no state is stored for the uid, nothing is sent and the callback is never invoked.
        final FullCheckState state = (FullCheckState)getResult(info.getUid());
        // On a confirmed start this request id is also stored as pendingCount.
        int id = UiUtils.nextRequestId();

        if (state != null) {
            Adm.ClientMessage msg = ProtobufHelper.buildExamScanCommand(AppState.getInstance().mainController.getSession(), info, id);
            RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
                @Override
                public void onResponse(byte[] body) {
                    ResponseCallback.Result result = new ResponseCallback.Result();
                    Adm.ServerMessage serverMsg = ProtobufHelper.parseServerMessage(body, Adm.ServerMessage.Type.TS_PAYLOAD, result);
                    if (result.code == 1) {
                        // If the reply is not ISSUE_COMMAND_OK or carries no payloads, the code
                        // stays 1 and the device status is not changed.
                        if (serverMsg.getTsPayloadCtx().getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK &&
                                serverMsg.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                            List<TsPayload.TsMessage> messages = ProtobufHelper.parseExamStateMessages(serverMsg.getTsPayloadCtx().getTsPayloadsList(), TsPayload.Examination.Type.STATE_CHANGE, -1, result);
                            if (result.code == 1) {
                                // Only the first message's state is checked. SCANNING confirms the
                                // start, so the id is recorded, the device is marked as scanning,
                                // and the "exam_scan_result" monitor is started with
                                // timeoutMillis.
                                if (messages.get(0).getExamination().getState() == TsPayload.Examination.State.SCANNING) {
                                    state.pendingCount = id;
                                    info.setActiveStatus(getCategory(), ActiveState.DEVICE_ACTIVE_SCANNING);
                                    AppState.getInstance().scanController.startMonitor(info.getUid(), timeoutMillis, 10000, "exam_scan_result", timeoutCallbacks);
                                } else {
                                    Logger.log(mLogTag, "wrong device status - except:" + TsPayload.Examination.State.SCANNING + " actual:" + messages.get(0).getExamination().getState());
                                    result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
                                    result.code = 0;
                                }
                            }
                        }
                        // This block sits inside the successful-parse branch, so it only rewrites
                        // the message when a later step set the code to 0. It picks the
                        // busy-examination text if the payload is EXAM_IS_SCANNING or
                        // EXMA_IS_CLEANING, and the generic error text otherwise.
                        if (result.code == 0) {
                            if (result.payload != null && (result.payload == TsPayload.TsMessage.ErrorCode.EXAM_IS_SCANNING || result.payload == TsPayload.TsMessage.ErrorCode.EXMA_IS_CLEANING)) {
                                result.message = AppState.getInstance().application.getString(R.string.error_response_ts_busy_examination);
                            } else {
                                result.message = AppState.getInstance().application.getString(R.string.response_error);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
        }
    }

    @Override
    protected void finishCheck(final DeviceInfo info, final ResponseCallback callback) {
        // Both monitors are stopped and the stored state is removed before the cancel is sent.
        // Local cleanup therefore does not depend on the device's reply.
        if (callback != null) callback.onStart();

        ResponseCallback.Result result_msg = new ResponseCallback.Result();
        AppState.getInstance().scanController.stopMonitor(String.valueOf(info.getUid()), "exam_scan_result");
        AppState.getInstance().scanController.stopMonitor(String.valueOf(info.getUid()), "exam_clean_result");
        removeResult(info.getUid());

        Adm.ClientMessage msg = ProtobufHelper.buildCancelExamCommand(AppState.getInstance().mainController.getSession(), info, UiUtils.nextRequestId());

        RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] body) {
                Adm.ServerMessage serverMsg = ProtobufHelper.parseServerMessage(body, Adm.ServerMessage.Type.TS_PAYLOAD, result_msg);
                if (result_msg.code == 1) {
                    if (serverMsg.getTsPayloadCtx().getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK &&
                            serverMsg.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                        List<TsPayload.TsMessage> messages = ProtobufHelper.parseExamStateMessages(serverMsg.getTsPayloadCtx().getTsPayloadsList(), TsPayload.Examination.Type.STATE_CHANGE, -1, result_msg);
                        if (result_msg.code == 1) {
                            // Only STANDBY confirms the cancel; any other state is reported as a
                            // malformed response.
                            if (messages.get(0).getExamination().getState() == TsPayload.Examination.State.STANDBY) {
                                info.setActiveStatus(getCategory(), ActiveState.DEVICE_ACTIVE_STANDBY);
                            } else {
                                result_msg.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
                                result_msg.code = 0;
                            }
                        }
                    }
                }
                // Unlike startScan, this mapping runs for any code 0, including a failed parse.
                // ILLEGAL_COMMAND maps to the cancel error text.
                if (result_msg.code == 0) {
                    if (result_msg.payload != null && (result_msg.payload == TsPayload.TsMessage.ErrorCode.EXAM_IS_SCANNING || result_msg.payload == TsPayload.TsMessage.ErrorCode.EXMA_IS_CLEANING)) {
                        result_msg.message = AppState.getInstance().application.getString(R.string.error_response_ts_busy_examination);
                    } else if (result_msg.payload != null && result_msg.payload == TsPayload.TsMessage.ErrorCode.ILLEGAL_COMMAND) {
                        result_msg.message = AppState.getInstance().application.getString(R.string.error_cancel);
                    } else {
                        result_msg.message = AppState.getInstance().application.getString(R.string.response_error);
                    }
                }
                if (callback != null) callback.onResult(result_msg);
            }
        });
    }

    @Override
    protected ResponseCallback.Result queryStatus(DeviceInfo info, int id) {
        final ResponseCallback.Result result = new ResponseCallback.Result();
        // replied is a one-element array so that the anonymous callback can set it. It is read and
        // written under the result lock, so a reply that arrives before wait() is reached is not
        // missed.
        final boolean[] replied = new boolean[1];
        Adm.ClientMessage msg = ProtobufHelper.buildQueryDeviceStateCommand(AppState.getInstance().mainController.getSession(), info, id);
        RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] body) {
                Adm.ServerMessage serverMsg = ProtobufHelper.parseServerMessage(body, Adm.ServerMessage.Type.TS_PAYLOAD, result);
                if (result.code == 1) {
                    if (serverMsg.getTsPayloadCtx().getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK &&
                            serverMsg.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                        List<TsPayload.TsMessage> messages = ProtobufHelper.parseExamMessages(serverMsg.getTsPayloadCtx().getTsPayloadsList(), TsPayload.Examination.Type.STATE_CHANGE, result);
                        if (result.code == 1) {
                            // Each of the four examination states maps to its matching active
                            // status. Any other state leaves the device status unchanged.
                            switch (messages.get(0).getExamination().getState()) {
                                case STANDBY:
                                    info.setActiveStatus(getCategory(), ActiveState.DEVICE_ACTIVE_STANDBY);
                                    break;
                                case SCANNING:
                                    info.setActiveStatus(getCategory(), ActiveState.DEVICE_ACTIVE_SCANNING);
                                    break;
                                case PENDING:
                                    info.setActiveStatus(getCategory(), ActiveState.DEVICE_ACTIVE_PENDING);
                                    break;
                                case CLEANING:
                                    info.setActiveStatus(getCategory(), ActiveState.DEVICE_ACTIVE_CLEANING);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                synchronized(result) {
                    replied[0] = true;
                    result.notify();
                }
            }
        });

        // wait for the response, at most 30 seconds
        synchronized(result) {
            try {
                if (!replied[0]) result.wait(30000);
            } catch (InterruptedException e) {}
            return result;
        }
    }

    @Override
    protected TaskResult createState(TaskType type) {
        return new FullCheckState(type);
    }

    @Override
    public void removeDeviceResult(DeviceInfo info) {
        // The monitors are stopped before the base class removes the device's result.
        AppState.getInstance().scanController.stopMonitor(info.getUid(), "exam_scan_result");
        AppState.getInstance().scanController.stopMonitor(info.getUid(), "exam_clean_result");
        super.removeDeviceResult(info);
    }

    private void updateTaskType(DeviceInfo info) {
        // Holding the results lock keeps the state from being removed between the containsKey
        // check and the read.
        synchronized (results) {
            if (results.containsKey(info.getUid())) {
                FullCheckState state = (FullCheckState)getResult(info.getUid());
                // Selects the first category with items, in the order speedup, malware, trash. For
                // example, an empty speedupItems with three malwareItems gives SCAN_VIRUS_TASK.
                // trashItems is never checked, so TRASH_TASK is the fallback.
                state.taskType = TaskType.SPEEDUP_TASK;
                // reset task type if no items in queue.
                if (state.speedupItems == null || state.speedupItems.size() == 0) {
                    state.taskType = TaskType.SCAN_VIRUS_TASK;
                }
                if (state.taskType == TaskType.SCAN_VIRUS_TASK) {
                    if (state.malwareItems == null || state.malwareItems.size() == 0) {
                        state.taskType = TaskType.TRASH_TASK;
                    }
                }
            }
        }
    }

    protected void ignoreRepair(DeviceInfo info) {
        // With no stored state, or no mainController or session, nothing is sent. The clean
        // command carries request id 0 and no response callback.
        if (!hasResult(info.getUid())) return;
        if (AppState.getInstance().mainController != null && AppState.getInstance().mainController.getSession() != null) {
            List<String> ids = collectIds(info);
            Adm.ClientMessage msg = ProtobufHelper.buildExamCleanCommand(AppState.getInstance().mainController.getSession(), info, 0, ids);
            RemoteRequestHandler.getInstance().sendClientMessage(msg, null);
        }
    }

    protected void triggerRepair3(final DeviceInfo info, final ResponseCallback callback) {
        // The task type is recomputed from the current item lists before the request is built.
        updateTaskType(info);

        if (callback != null) callback.onStart();
        final ResponseCallback.Result result = new ResponseCallback.Result();
        // Ids are collected only when state exists, because collectIds reads the state without a
        // null check.
        List<String> ids = hasResult(info.getUid()) ? collectIds(info) : null;

        if (hasResult(info.getUid()) && AppState.getInstance().mainController != null && AppState.getInstance().mainController.getSession() != null) {
            final FullCheckState state = (FullCheckState)getResult(info.getUid());
            // A fresh request id is stored as pendingCount and sent as the clean command's id.
            state.pendingCount = UiUtils.nextRequestId();
            Adm.ClientMessage msg = ProtobufHelper.buildExamCleanCommand(AppState.getInstance().mainController.getSession(), info, state.pendingCount, ids);
            RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
                @Override
                public void onResponse(byte[] body) {
                    Adm.ServerMessage serverMsg = ProtobufHelper.parseServerMessage(body, Adm.ServerMessage.Type.TS_PAYLOAD, result);
                    if (result.code == 1) {
                        if (serverMsg.getTsPayloadCtx().getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK &&
                                serverMsg.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                            List<TsPayload.TsMessage> messages = ProtobufHelper.parseExamStateMessages(serverMsg.getTsPayloadCtx().getTsPayloadsList(), TsPayload.Examination.Type.STATE_CHANGE, -1, result);
                            if (result.code == 1) {
                                // CLEANING confirms the repair started. The clean-result builder
                                // is created only if it is absent, so an existing one is reused.
                                if (messages.get(0).getExamination().getState() == TsPayload.Examination.State.CLEANING) {
                                    if (state.cleanResultBuilder == null) {
                                        state.cleanResultBuilder = TsPayload.Examination.CleanResult.newBuilder();
                                    }
                                    info.setActiveStatus(getCategory(), ActiveState.DEVICE_ACTIVE_CLEANING);
                                } else {
                                    result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
                                    result.code = 0;
                                }
                            }
                        }
                    }
                    // There is no busy-message mapping here, so a failed code keeps whatever
                    // message the parser set.
                    if (callback != null) callback.onResult(result);
                }
            });
        } else {
            // When state or session is missing, the callback receives the untouched Result.
            Logger.log(mLogTag, "triggerRepair(), Null device info");
            if (callback != null) callback.onResult(result);
        }
    }

    /**
     * The callback's onStart comes first. The stored state is removed in both branches once
     * releaseControl has been called or skipped.
     */
    public void finish(DeviceInfo info, final ResponseCallback callback) {

        if (callback != null) callback.onStart();
        ResponseCallback.Result result = new ResponseCallback.Result();

        // releaseControl gets the callback when state and session exist; otherwise the empty
        // Result is reported directly.
        if (hasResult(info.getUid()) && AppState.getInstance().mainController != null && AppState.getInstance().mainController.getSession() != null) {
            releaseControl(info, callback);
        } else {
            Logger.log(mLogTag, "finish(), Null device info");

            if (callback != null) callback.onResult(result);
        }

        removeResult(info.getUid());
    }

    /**
     * Collects ids in the order speedup, malware, trash, skipping any id in ignoreIds; a null list
     * contributes nothing. For example, speedup items "a" and "b" plus malware "c", with ignoreIds
     * {"b"}, give ["a", "c"]. The state for the uid must exist.
     */
    protected List<String> collectIds(DeviceInfo info) {
        FullCheckState state = (FullCheckState)getResult(info.getUid());
        List<String> ids = new ArrayList<String>();

        if (state.speedupItems != null) {
            for (TsPayload.SpeedupItem item : state.speedupItems) {
                // SpeedupItem exposes getID, while the other item types use getId.
                if (state.ignoreIds != null && state.ignoreIds.contains(item.getID())) continue;
                ids.add(item.getID());
            }
        }
        if (state.malwareItems != null) {
            for (TsPayload.MalwareItem item : state.malwareItems) {
                if (state.ignoreIds != null && state.ignoreIds.contains(item.getId())) continue;
                ids.add(item.getId());
            }
        }
        if (state.trashItems != null) {
            for (TsPayload.TrashItem item : state.trashItems) {
                if (state.ignoreIds != null && state.ignoreIds.contains(item.getId())) continue;
                ids.add(item.getId());
            }
        }

        return ids;
    }

}
