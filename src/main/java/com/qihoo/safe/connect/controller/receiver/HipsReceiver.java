/*
 * Reads a QUERY_OK reply of realtime HIPS payloads, stores the newest timestamp for the device,
 * and adds an unread HIPS_MSG for each item; any other reply type fails with the type in the
 * message. buildNotification returns a notification titled with the HIPS event and the device
 * name, but only for a known device that is online.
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
 * Fetches intrusion-prevention (HIPS) alerts ("realtime_hips_notification"); each blocked item becomes its own unread message, whose detail MessageActivity shows.
 */
public class HipsReceiver extends ReceiverBase {

    public HipsReceiver(Context context, long deviceId) {
        super(context, deviceId);
        this.queryType = "realtime_hips_notification";
    }

    @Override
    public Result parseResponse(Adm.ServerMessage message) {
        Result result = new Result();
        // With no local device there is nowhere to file messages, so the reply fails with an
        // internal error and nothing is stored.
        if (device == null) {
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_internal);
            return result;
        }

        Adm.ServerMessage.TsPayloadContext payloadContext = message.getTsPayloadCtx();
        if (payloadContext.getType() == Adm.ServerMessage.TsPayloadContext.Type.QUERY_OK) {
            Pair<List<TsPayload.TsMessage>, Long> pair = ProtobufHelper.parseRealtimeHipsNotifications(payloadContext.getTsPayloadsList(), -1, result);
            if (result.code == 1) {
                // Stored only after a successful parse; all messages from this reply share
                // pair.second as their time.
                putTimestamp(deviceId, pair.second);
                for (TsPayload.TsMessage tsMessage : pair.first) {
                    for (TsPayload.HipsItem hips : tsMessage.getRealtimeHipsList()) {
                        // Each item is wrapped in a one-element array, so two reports holding 3
                        // and 1 items add 4 messages, and a report with no items adds none.
                        addUnreadMessage(pair.second, MessageManager.MessageType.HIPS_MSG, JsonHelper.HipsJson.toJson(new TsPayload.HipsItem[]{hips}));
                    }
                }
            }
        } else {
            result.code = 0;
            result.message = "Get error type: " + payloadContext.getType();
            Logger.error(logTag, "HipsReceiver(), " + result.message);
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
                .setSmallIcon(R.drawable.icon_malware_event_s_w)
                .setLargeIcon(UiUtils.getLargeIcon(context))
                .setContentTitle(context.getString(R.string.hips_event) + " - " + device.getName())
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // setColor takes a fully opaque ARGB value as the accent colour.
        builder.setColor(0xFFFF9D41);
        return builder;
    }
}
