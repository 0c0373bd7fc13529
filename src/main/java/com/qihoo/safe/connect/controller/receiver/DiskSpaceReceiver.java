/*
 * Reads a QUERY_OK reply of low-disk payloads, stores the newest timestamp for the device, and
 * adds one unread DISK_SPACE_MSG for each report that lists at least one disk; any other reply
 * type fails with the type in the message. buildNotification gives a titled, auto-cancelling
 * notification with the default sound, but only for a known device that is online.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload;
import qh.connect.notification.Notification;

/**
 * Fetches low disk space alerts ("low_disk_notification"); each report becomes an unread message listing the disks that ran low.
 */
public class DiskSpaceReceiver extends ReceiverBase {

    public DiskSpaceReceiver(Context context, long deviceId) {
        super(context, deviceId);
        this.queryType = "low_disk_notification";
    }

    @Override
    public Result parseResponse(Adm.ServerMessage message) {
        Result result = new Result();
        // Without a matching local device the reply cannot be attached, so it fails with an
        // internal error before anything is stored.
        if (device == null) {
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_internal);
            return result;
        }

        Adm.ServerMessage.TsPayloadContext payloadContext = message.getTsPayloadCtx();
        if (payloadContext.getType() == Adm.ServerMessage.TsPayloadContext.Type.QUERY_OK) {
            Pair<List<TsPayload.TsMessage>, Long> pair = ProtobufHelper.parseLowDiskNotifications(payloadContext.getTsPayloadsList(), -1, result);
            if (result.code == 1) {
                // The timestamp is stored only when parsing succeeded, and every message from this
                // reply is stamped with that same value.
                putTimestamp(deviceId, pair.second);
                for (TsPayload.TsMessage tsMessage : pair.first) {
                    // One message per report, listing the disks that ran low.
                    if (tsMessage.getDiskInfoCount() > 0) {
                        // Reports with an empty disk list are skipped.
                        addUnreadMessage(pair.second, MessageManager.MessageType.DISK_SPACE_MSG, JsonHelper.DiskJson.toJson(tsMessage.getDiskInfoList().toArray(new TsPayload.DiskInfo[0])));
                    }
                }
            }
        } else {
            // Code 0 here leaves the stored timestamp untouched.
            result.code = 0;
            result.message = "Get error type: " + payloadContext.getType();
            Logger.error(logTag, "DiskSpaceReceiver(), " + result.message);
        }
        return result;
    }

    @Override
    public NotificationCompat.Builder buildNotification(Notification.Event event) {
        // An unknown or offline device gets no notification.
        if (device == null || !device.isOnline()) {
            return null;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_setting_info_event)
                .setLargeIcon(UiUtils.getLargeIcon(context))
                .setContentTitle(context.getString(R.string.disk_event) + " - " + device.getName())
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // setColor takes a fully opaque ARGB value as the accent colour.
        builder.setColor(0xFFFF9D41);
        return builder;
    }
}
