package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import java.util.List;

import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload;
import qh.connect.notification.Notification;

/**
 * Receives the PC's answer to a control request ("control_message"), polled after GET_CONTROL
 * returned CONTROL_NOT_READY. Only replies carrying the serial of the pending control request
 * count. STATUS_UNDER_CONTROL hands the device to the waiting task, which starts its scan; a
 * refusal or a busy PC ends the request with an error for the task's callback.
 */
public class ControlMessageReceiver extends ReceiverBase {

    public ControlMessageReceiver(Context context, long deviceId) {
        super(context, deviceId);
        this.queryType = "control_message";
    }

    @Override
    public Result parseResponse(Adm.ServerMessage message) {
        Result result = new Result();
        if (device == null) {
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_internal);
            return result;
        }

        Adm.ServerMessage.TsPayloadContext payloadContext = message.getTsPayloadCtx();
        if (payloadContext.getType() != Adm.ServerMessage.TsPayloadContext.Type.QUERY_OK) {
            result.code = 0;
            result.message = "Get error type: " + payloadContext.getType();
            Logger.error(logTag, "ControlMessageReceiver(), " + result.message);
            return result;
        }
        // Nothing waits for an answer when no control task holds a result for the device.
        if (!AppState.getInstance().connectionController.hasResult(device)) {
            AppState.getInstance().scanController.stopMonitor(device.getUid(), "control_message");
            result.code = 1;
            return result;
        }

        int serialId = AppState.getInstance().connectionController.getResultCode(device);
        Pair<List<TsPayload.TsMessage>, Long> pair = ProtobufHelper.parseControlMessagesBySerial(
                payloadContext.getTsPayloadsList(), null, serialId, result);
        if (result.code != 1) {
            return result;
        }
        putTimestamp(deviceId, pair.second);

        for (TsPayload.TsMessage tsMessage : pair.first) {
            Result answer = new Result();
            switch (tsMessage.getControl().getType()) {
                case CONTROL_NOT_READY:
                    // The PC's user has not answered yet.
                    continue;
                case STATUS_UNDER_CONTROL:
                    Logger.debug(logTag, "ControlMessageReceiver(), control granted: " + device.getUid());
                    AppState.getInstance().scanController.stopMonitor(device.getUid(), "control_message");
                    answer.code = 1;
                    answer.message = null;
                    AppState.getInstance().connectionController.dispatchCommand(device, answer);
                    return result;
                case CONTROL_TS_BUSY:
                    answer.message = context.getString(R.string.error_response_ts_busy);
                    break;
                case CONTROL_TS_BUSY_TOOL_INSTALL:
                    answer.message = context.getString(R.string.error_response_ts_busy_tool_install);
                    break;
                case STATUS_INACTIVE_SESSION:
                    answer.message = context.getString(R.string.error_response_inactive_session);
                    break;
                default:
                    // STATUS_NOT_UNDER_CONTROL and the cancel replies: the PC's user refused.
                    answer.message = context.getString(R.string.error_cancel);
                    break;
            }
            Logger.warn(logTag, "ControlMessageReceiver(), control refused: " + tsMessage.getControl().getType());
            answer.code = 0;
            AppState.getInstance().scanController.stopMonitor(device.getUid(), "control_message");
            // Tells the task's callback and drops the device's control state.
            AppState.getInstance().connectionController.closeConnection(device, answer);
            return result;
        }
        return result;
    }

    @Override
    public NotificationCompat.Builder buildNotification(Notification.Event event) {
        // The answer is shown on the dashboard that asked for control.
        return null;
    }
}
