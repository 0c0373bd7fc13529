/*
 * Sends a text note to one device. sendText checks that a user is signed in and stores the note at
 * once as a LEAVE_NOTE_MSG row dated now. It then sends the leave_note command with a fresh serial
 * id, and on the reply rewrites that same row as finished or failed before calling back. No
 * per-device result is kept, and executeCommand acts only on TRIGGER_COMMAND.
 */
package com.qihoo.safe.connect.task;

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

import qh.connect.adm.Adm;

/**
 * Sends a text to a device ("leave_note"). The text is stored at once as a LEAVE_NOTE_MSG in
 * WAITING_TASK state, then rewritten as FINISH_TASK or FAILED_TASK when the server answers.
 */
public class TextMessageFunc extends BaseTaskFunc {
    private final String logTag = "Connect.TextMessageFunc";

    public TextMessageFunc() {
        super(ActionController.ActionType.TEXT_MESSAGE);

        titleRes = R.string.ic_message;
        buttonTextRes = R.string.text_message_event;
        featureId = "1";
        scope = TargetScope.DEVICE;
    }

    /**
     * TRIGGER_COMMAND takes the text and a ResponseCallback.
     */
    @Override
    public void executeCommand(ActionController.ControlCommand command, DeviceInfo deviceInfo, Object... args) {
        switch (command) {
            case TRIGGER_COMMAND:
                // A wrong count or type throws before anything is stored or sent.
                if (args.length != 2 || !(args[0] instanceof String) || !(args[1] instanceof ResponseCallback)) {
                    throw new IllegalArgumentException();
                }
                sendText(deviceInfo, (String) args[0], (ResponseCallback) args[1]);
                break;
            // Any other command is ignored.
            default:
                break;
        }
    }

    private void sendText(final DeviceInfo device, String text, final ResponseCallback callback) {
        // onStart runs before the login check, so a signed-out call gets onStart and then a code-0
        // result.
        callback.onStart();
        final ResponseCallback.Result result = new ResponseCallback.Result();
        final String token = AppState.getInstance().mainController.getUserToken();
        if (token == null) {
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_login);
            callback.onResult(result);
            return;
        }

        // The task starts as WAITING_TASK, so the note shows as sending until the reply arrives.
        final TextMessageTask task = new TextMessageTask(TaskType.WAITING_TASK);
        task.message = text;
        final MessageManager.DeviceMessage message = new MessageManager.DeviceMessage();
        message.date = System.currentTimeMillis();
        message.status = MessageManager.MessageStatus.READ;
        message.type = MessageManager.MessageType.LEAVE_NOTE_MSG;
        message.content = JsonHelper.TextNoteJson.toJson(task);
        // The row is stored before the request, so the note is visible while the server answers;
        // its date is kept to find the row again.
        AppState.getInstance().scanController.addMessage(device.getUid(), message, true);

        // The serial id is not stored, and nothing later refers back to this request.
        Adm.ClientMessage request = ProtobufHelper.buildLeaveNoteCommand(token, device.getUid(), UiUtils.generateSerialId(), text);
        RemoteRequestHandler.getInstance().sendClientMessage(request, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] data) {
                Adm.ServerMessage response = ProtobufHelper.parseServerMessage(data, Adm.ServerMessage.Type.TS_PAYLOAD, result);
                // A parsed reply whose payload type is not ISSUE_COMMAND_OK still counts as a
                // failure. For example, code 1 with another type becomes code 0 with the
                // response_error text.
                if (result.code == 1 && response.getTsPayloadCtx().getType() != Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK) {
                    result.code = 0;
                    result.message = AppState.getInstance().application.getString(R.string.response_error);
                }
                Logger.debug(logTag, "leave_note: " + result.code);

                // Same type and date, so updateMessage replaces the stored row.
                task.taskType = result.code == 1 ? TaskType.FINISH_TASK : TaskType.FAILED_TASK;
                // A new message carries the original date, status and type, with the new body as
                // the only difference.
                MessageManager.DeviceMessage update = new MessageManager.DeviceMessage();
                update.date = message.date;
                update.status = message.status;
                update.type = message.type;
                update.content = JsonHelper.TextNoteJson.toJson(task);
                AppState.getInstance().scanController.updateMessage(device.getUid(), update, true);

                // The caller hears back only after the row has been rewritten.
                callback.onResult(result);
            }
        });
    }
}
