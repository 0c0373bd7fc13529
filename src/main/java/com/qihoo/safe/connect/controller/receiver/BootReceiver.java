/*
 * Fetches a device's boot records after a push event and turns the newest one into an unread
 * message and an optional notification. The base class builds the query with queryType
 * "boot_time_notification". parseResponse then parses the reply, stores the message through the
 * scan controller and asks the device manager to refresh the device's boot times.
 * buildNotification gives a builder only while the device is online.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.MessageManager.DeviceMessage;
import com.qihoo.safe.connect.controller.MessageManager.MessageStatus;
import com.qihoo.safe.connect.controller.MessageManager.MessageType;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

import qh.connect.adm.Adm.ServerMessage;
import qh.connect.adm.Adm.ServerMessage.TsPayloadContext;
import qh.connect.adm.TsPayload.BootRecord;
import qh.connect.adm.TsPayload.TsMessage;
import qh.connect.notification.Notification.Event;

public class BootReceiver extends ReceiverBase {

    public BootReceiver(Context context, long defaultTimestamp) {
        super(context, defaultTimestamp);

        this.queryType = "boot_time_notification";
    }

    @Override
    public ResponseCallback.Result parseResponse(ServerMessage response) {
        ResponseCallback.Result result = null;
        // device is set by buildMessage or setDeviceId; without it the reply cannot be tied to a
        // device, so an internal error is returned.
        if (device == null) {
            result = new ResponseCallback.Result();
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_internal);
        } else {
            result = new ResponseCallback.Result();

            TsPayloadContext tsCtx = response.getTsPayloadCtx();
            // A QUERY_OK reply with an empty payload list also falls to the error branch, giving
            // the message "Get error type: QUERY_OK".
            if (tsCtx.getType() == TsPayloadContext.Type.QUERY_OK && tsCtx.getTsPayloadsList().size() > 0) {
                // The helper reports its status through result; since new Result() starts with
                // code 0, the block below runs only if the helper sets code to 1.
                Pair<List<TsMessage>, Long> resultPair = ProtobufHelper.parseBootTimeNotifications(tsCtx.getTsPayloadsList(), -1, result);

                if (result.code == 1) {
                    if (resultPair.first != null && resultPair.first.size() > 0
                        && resultPair.first.get(0).getBootRecordList().size() > 0) {
                        DeviceMessage message = new DeviceMessage();
                        // Only the last boot record of the first message is used; its date is in
                        // seconds and is scaled to milliseconds, so 60 becomes 60000.
                        message.date = resultPair.first.get(0).getBootRecordList().get(resultPair.first.get(0).getBootRecordList().size() - 1).getDate() * 1000L;
                        message.status = MessageStatus.UNREAD;
                        message.type = MessageType.BOOT_MSG;
                        // Serialized as a one-element array holding that same record.
                        message.content = JsonHelper.BootTimeJson.toJson(new BootRecord[] { resultPair.first.get(0).getBootRecordList()
                            .get(resultPair.first.get(0).getBootRecordList().size() - 1) });

                        if (AppState.getInstance().scanController != null) {
                            AppState.getInstance().scanController.addMessage(String.valueOf(deviceId), message, false);
                        }
                    }

                    // Runs on every successful parse, even when no message was stored.
                    AppState.getInstance().deviceManager.queryDeviceBootTimes(device, null);
                }
            } else {
                result.code = 0;
                result.message = "Get error type: " + tsCtx.getType();
                Logger.e(logTag, "BootReceiver(), " + result.message);
            }
        }

        return result;
    }

    @Override
    public NotificationCompat.Builder buildNotification(Event event) {
        StringBuilder title = new StringBuilder();
        NotificationCompat.Builder notificationBuilder = null;

        // Offline or unknown devices get null. Otherwise the title reads as the boot time event
        // text, a dash and the device name.
        if (device != null && device.isOnline()) {
            title.append(context.getString(R.string.boot_time_event) + " - ");
            if (device != null) {
                title.append(device.getName());
            }

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_boot_time_w)
                .setLargeIcon(UiUtils.getLargeIcon(context))
                .setContentTitle(title.toString())
                .setAutoCancel(true)
                .setSound(alarmSound);
            notificationBuilder.setColor(-14370840);
        }

        return notificationBuilder;
    }

}
