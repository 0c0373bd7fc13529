/*
 * Runs a screenshot request for one device and lets it be cancelled. takeScreenshot first stores a
 * ScreenshotTask under the device uid and posts its message. It then sends the command tagged with
 * a fresh serial id, and on the reply settles the task as waiting, rejected or failed. Only a
 * waiting task keeps its stored result and gets a "screen_shot" monitor. cancelScreenshot reads
 * that stored result for its serial id, then drops the result and the monitor and marks the
 * message cancelled. Every message this class writes is built by buildMessage, so its date always
 * equals the task's startTime.
 */
package com.qihoo.safe.connect.task;

import android.content.Context;
import android.util.Pair;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload;

/**
 * Asks a device for a screenshot ("screen_shot" TAKE_CMD) and cancels it (CANCEL_CMD). The request
 * is kept as a ScreenshotTask result and shown as a TRIGGER_SCREENSHOT message whose date is the
 * task's startTime; ScreenShotReceiver and the timeout listeners rewrite that message later.
 */
public class ScreenshotFunc extends BaseTaskFunc {
    private final String logTag = "Connect.ScreenshotFunc";

    public ScreenshotFunc() {
        // The fields below set the title, the button text, the feature id and the device-only
        // scope of this action.
        super(ActionController.ActionType.SCREENSHOT);

        titleRes = R.string.ic_screen_shot;
        buttonTextRes = R.string.screenshot_text;
        featureId = "3";
        scope = TargetScope.DEVICE;
    }

    /**
     * TRIGGER_COMMAND takes a Context and a ResponseCallback; STOP_COMMAND takes the request's
     * DeviceMessage and a ResponseCallback.
     */
    @Override
    public void executeCommand(ActionController.ControlCommand command, DeviceInfo deviceInfo, Object... args) {
        switch (command) {
            case TRIGGER_COMMAND:
                // The Context is checked but not passed on. A wrong count or type throws before
                // any task is stored or any request is sent.
                if (args.length != 2 || !(args[0] instanceof Context) || !(args[1] instanceof ResponseCallback)) {
                    throw new IllegalArgumentException();
                }
                takeScreenshot(deviceInfo, (ResponseCallback) args[1]);
                break;
            case STOP_COMMAND:
                if (args.length != 2 || !(args[0] instanceof MessageManager.DeviceMessage) || !(args[1] instanceof ResponseCallback)) {
                    throw new IllegalArgumentException();
                }
                cancelScreenshot(deviceInfo, (MessageManager.DeviceMessage) args[0], (ResponseCallback) args[1]);
                break;
            // Any other command is ignored.
            default:
                break;
        }
    }

    private void takeScreenshot(final DeviceInfo device, final ResponseCallback callback) {
        // onStart runs before the login check, so a signed-out caller still gets onStart and then
        // a code-0 result.
        callback.onStart();
        final ResponseCallback.Result result = new ResponseCallback.Result();
        String token = AppState.getInstance().mainController.getUserToken();
        if (token == null) {
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_login);
            callback.onResult(result);
            return;
        }

        // The serial id is kept in the task's pendingCount so that cancelScreenshot can send the
        // same id for this request.
        final int serialId = UiUtils.generateSerialId();
        // The task starts as CONNECTING_TASK and is stored and shown before the request goes out,
        // so the screen shows it while the server is contacted.
        final ScreenshotTask task = new ScreenshotTask(TaskType.CONNECTING_TASK);
        task.startTime = System.currentTimeMillis();
        task.pendingCount = serialId;
        addResult(device.getUid(), task);
        AppState.getInstance().scanController.addMessage(device.getUid(), buildMessage(task), true);

        Adm.ClientMessage request = ProtobufHelper.buildTakeScreenShotCommand(token, device.getUid(), serialId);
        RemoteRequestHandler.getInstance().sendClientMessage(request, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] data) {
                // The response is read only when result.code is 1.
                Adm.ServerMessage response = ProtobufHelper.parseServerMessage(data, Adm.ServerMessage.Type.TS_PAYLOAD, result);
                if (result.code == 1) {
                    Adm.ServerMessage.TsPayloadContext ctx = response.getTsPayloadCtx();
                    // Any context type other than ISSUE_COMMAND_OK turns the result into a failure
                    // with the generic response_error text.
                    if (ctx.getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK) {
                        task.taskType = TaskType.WAITING_TASK;
                        // The device may refuse at once; otherwise its answer is polled for.
                        ResponseCallback.Result parsed = new ResponseCallback.Result();
                        // The payloads are matched against this serialId. When a match is found
                        // and its screenshot is rejected, the task ends as REJECT_TASK instead of
                        // waiting.
                        Pair<List<TsPayload.TsMessage>, Long> pair = ProtobufHelper.parseScreenShots(ctx.getTsPayloadsList(), serialId, parsed);
                        if (parsed.code == 1 && pair.first.get(0).getScreenShot().getType() == TsPayload.ScreenShot.Type.TS_REGJECTED) {
                            task.taskType = TaskType.REJECT_TASK;
                        }
                    } else {
                        result.code = 0;
                        result.message = AppState.getInstance().application.getString(R.string.response_error);
                    }
                }
                // This catches both a failed parse and a reply that was not OK. For example, a
                // reply without ISSUE_COMMAND_OK leaves taskType at CONNECTING_TASK until this
                // line sets FAILED_TASK.
                if (result.code == 0) {
                    task.taskType = TaskType.FAILED_TASK;
                }
                Logger.debug(logTag, "takeScreenshot(): " + task.taskType);

                // Rejected and failed tasks lose their stored result here, so a later cancel for
                // this device sends a new serial id.
                if (task.taskType == TaskType.WAITING_TASK) {
                    AppState.getInstance().scanController.startMonitor(device.getUid(), timeoutMillis, 10 * 1000, "screen_shot", timeoutCallbacks);
                } else {
                    removeResult(device.getUid());
                }
                // The row is rewritten in every case, and before the caller's callback runs. The
                // date is still startTime, so the row added above is the one replaced.
                AppState.getInstance().scanController.updateMessage(device.getUid(), buildMessage(task), true);
                callback.onResult(result);
            }
        });
    }

    private void cancelScreenshot(DeviceInfo device, MessageManager.DeviceMessage entry, final ResponseCallback callback) {
        callback.onStart();
        final ResponseCallback.Result result = new ResponseCallback.Result();
        // The pending result is read before removeResult, so its serial id survives the removal.
        TaskResult pending = getResult(device.getUid());
        AppState.getInstance().scanController.stopMonitor(device.getUid(), "screen_shot");
        removeResult(device.getUid());

        // The task is rebuilt from the message's JSON body, so label, note and startTime are kept;
        // keeping startTime keeps the date that finds the row.
        ScreenshotTask task = JsonHelper.ScreenshotJson.fromJson(entry.content);
        task.taskType = TaskType.CANCEL_TASK;
        AppState.getInstance().scanController.updateMessage(device.getUid(), buildMessage(task), true);

        // By this point the message already shows as cancelled, so a missing login stops only the
        // server request.
        String token = AppState.getInstance().mainController.getUserToken();
        if (token == null) {
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_login);
            callback.onResult(result);
            return;
        }
        // When no result is stored, for example after a rejected or failed request, a freshly
        // generated serial id is sent instead.
        int serialId = pending != null ? pending.pendingCount : UiUtils.generateSerialId();
        Adm.ClientMessage request = ProtobufHelper.buildCancelScreenShotCommand(token, device.getUid(), serialId);
        RemoteRequestHandler.getInstance().sendClientMessage(request, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] data) {
                // The reply is read only for result.code and message, which go straight to the
                // caller.
                ProtobufHelper.parseServerMessage(data, Adm.ServerMessage.Type.TS_PAYLOAD, result);
                callback.onResult(result);
            }
        });
    }

    private MessageManager.DeviceMessage buildMessage(ScreenshotTask task) {
        MessageManager.DeviceMessage message = new MessageManager.DeviceMessage();
        message.date = task.startTime;
        // The status is always READ, and the body is the task as JSON.
        message.status = MessageManager.MessageStatus.READ;
        message.type = MessageManager.MessageType.TRIGGER_SCREENSHOT;
        message.content = JsonHelper.ScreenshotJson.toJson(task);
        return message;
    }
}
