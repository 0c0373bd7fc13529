/*
 * Starts and cancels a remote update on a device. executeCommand handles only the trigger and stop
 * commands, and only while the main controller has a session; each sends a ProtobufHelper-built
 * request through RemoteRequestHandler and reports a ResponseCallback.Result. An accepted start
 * marks the device DEVICE_ACTIVE_UPDATING and starts a "ts_update" monitor, and a stop clears that
 * status and that monitor. The scan hooks inherited from the base class are empty or return null,
 * so no per-device state is kept.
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
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload;

/**
 * Update operation controller
 */
public class PcSafeUpdateFunc extends BaseControlFunc {
    private final String logTag = "Connect.PCSafeUpdateFunc";

    public PcSafeUpdateFunc() {
        super(ActionController.ActionType.PCSAFE_UPDATE);
        titleRes = R.string.ic_update;
        buttonTextRes = R.string.dashboard_update_btn_text;
        featureId = "3";
        // timeoutMillis of 3600000 ms, which is one hour, is the limit given to the "ts_update"
        // monitor.
        timeoutMillis = 3600000;
    }

    @Override
    public void executeCommand(ControlCommand cmd, DeviceInfo info, Object... args) {
        ResponseCallback callback = null;

        // Any other command is ignored. Without a session nothing is sent and the callback is
        // never invoked.
        switch (cmd) {
            case TRIGGER_COMMAND:
                if (AppState.getInstance().mainController.getSession() != null) {
                    // The callback is optional and is taken only from a first argument that is a
                    // ResponseCallback. onStart fires here, before the request is built.
                    if (args.length > 0 && (args[0] instanceof ResponseCallback)) {
                        callback = (ResponseCallback) args[0];
                        callback.onStart();
                    }
                    startUpdate(info, callback);
                }
                break;
            case STOP_COMMAND:
                if (AppState.getInstance().mainController.getSession() != null) {
                    if (args.length > 0 && (args[0] instanceof ResponseCallback)) {
                        callback = (ResponseCallback) args[0];
                        callback.onStart();
                    }
                    stopUpdate(info, callback);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The scan hooks do nothing for updates: createState and queryStatus return null.
     */
    @Override
    protected void startScan(DeviceInfo info, ResponseCallback callback) {

    }

    @Override
    protected TaskResult createState(TaskType type) {
        return null;
    }

    @Override
    protected void finishCheck(DeviceInfo info, ResponseCallback callback) {

    }

    @Override
    protected ResponseCallback.Result queryStatus(DeviceInfo info, int id) {
        return null;
    }

    private void startUpdate(final DeviceInfo info, final ResponseCallback callback) {
        int id = UiUtils.nextRequestId();

        Adm.ClientMessage msg = ProtobufHelper.buildUpdateRequest(AppState.getInstance().mainController.getSession(), info, id);
        RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
                    @Override
                    public void onResponse(byte[] body) {
                        // Set only when the device reports an accepted status; it gates starting
                        // the monitor.
                        Boolean updating = false;
                        ResponseCallback.Result result = new ResponseCallback.Result();

                        Adm.ServerMessage serverMessage = ProtobufHelper.parseServerMessage(body, Adm.ServerMessage.Type.TS_PAYLOAD, result);
                        if (result.code == 1) {
                            // The reply is rejected unless it is ISSUE_COMMAND_OK and its first
                            // payload's key is "ts_update".
                            if ((serverMessage.getTsPayloadCtx().getType() != Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK) || !serverMessage.getTsPayloadCtx().getTsPayloads(0).getKey().equals("ts_update")) {
                                result.code = 0;
                                result.message = AppState.getInstance().application.getString(R.string.error_update_command);
                            } else {
                                List<TsPayload.TsMessage> messages = ProtobufHelper.parseTsUpdateMessages(serverMessage.getTsPayloadCtx().getTsPayloadsList(), id, result);
                                if (result.code == 1) {
                                    TsPayload.TsUpdateMessage msg = messages.get(0).getTsUpdate();
                                    // TS_ERROR_UPDATING_FAIL and TS_ERROR_IS_UPDATING each fail
                                    // with their own message. Any other status counts as a started
                                    // update.
                                    if (msg.getTsStatus() == TsPayload.TsUpdateMessage.Status.TS_ERROR_UPDATING_FAIL) {
                                        result.code = 0;
                                        result.message = AppState.getInstance().application.getString(R.string.error_update_command);
                                    } else if (msg.getTsStatus() == TsPayload.TsUpdateMessage.Status.TS_ERROR_IS_UPDATING) {
                                        result.code = 0;
                                        result.message = AppState.getInstance().application.getString(R.string.error_update_in_progress);
                                    } else {
                                        info.putActiveStatus(getCategory(), ActiveState.DEVICE_ACTIVE_UPDATING);
                                        updating = true;
                                    }
                                }
                            }
                        }
                        if (updating) {
                            // start update monitor if command is successful
                            AppState.getInstance().scanController.startMonitor(info.getUid(), timeoutMillis, 10000, "ts_update", timeoutCallbacks);
                        }
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
    }

    private void stopUpdate(final DeviceInfo info, final ResponseCallback callback) {
        int id = UiUtils.nextRequestId();

        Adm.ClientMessage msg = ProtobufHelper.buildCancelUpdateCommand(AppState.getInstance().mainController.getSession(), info, id);
        RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] body) {
                ResponseCallback.Result result = new ResponseCallback.Result();

                Adm.ServerMessage serverMessage = ProtobufHelper.parseServerMessage(body, Adm.ServerMessage.Type.TS_PAYLOAD, result);
                // Only the reply type and the first payload key are checked; no update status is
                // parsed.
                if (result.code == 1) {
                    if ((serverMessage.getTsPayloadCtx().getType() != Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK) || !serverMessage.getTsPayloadCtx().getTsPayloads(0).getKey().equals("ts_update")) {
                        result.code = 0;
                        result.message = AppState.getInstance().application.getString(R.string.error_stop_update_command);
                    }
                }
                // The active status and the monitor are cleared whatever the reply code, so local
                // state is reset even when the cancel fails.
                info.removeActiveStatus(getCategory());

                AppState.getInstance().scanController.stopMonitor(info.getUid(), "ts_update");

                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }
}
