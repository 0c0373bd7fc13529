/*
 * Turns real-time phishing reports from a device into stored messages and a notification.
 * parseResponse needs the inherited device to be set and accepts only a QUERY_OK payload reply. It
 * lets ProtobufHelper decode the reply and set the result code, records the returned timestamp for
 * the device, and adds one unread phishing message per reported item. buildNotification titles the
 * alert with the device name and gives it the default notification sound, but only for a device
 * that is online.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload;
import qh.connect.notification.Notification;

public class PhishReceiver extends ReceiverBase {

    public PhishReceiver(Context context, long deviceId) {
        super(context, deviceId);
        this.queryType = "realtime_phishs_notification";
    }

    @Override
    public ResponseCallback.Result parseResponse(Adm.ServerMessage message) {
        ResponseCallback.Result result;
        // Without a resolved device there is nothing to attach messages to, so the call fails with
        // the internal-error text before reading the message.
        if (device == null) {
            result = new ResponseCallback.Result();
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_internal);
            return result;
        }

        result = new ResponseCallback.Result();
        Adm.ServerMessage.TsPayloadContext payloadContext = message.getTsPayloadCtx();
        if (payloadContext.getType() == Adm.ServerMessage.TsPayloadContext.Type.QUERY_OK) {
            // The helper receives the payloads, -1 as given and the result object, and sets
            // result.code itself; pair.first holds the decoded messages and pair.second the
            // timestamp to remember. Code 1 is the only case that stores anything.
            Pair<List<TsPayload.TsMessage>, Long> pair = ProtobufHelper.parseRealtimePhishNotifications(payloadContext.getTsPayloadsList(), -1, result);
            if (result.code == 1) {
                // Records the returned timestamp against this device through the inherited
                // putTimestamp, before any message is added.
                putTimestamp(deviceId, pair.second);
                List<TsPayload.TsMessage> messageList = pair.first;
                // One payload message may carry several phishing items; each item becomes its own
                // message.
                for (TsPayload.TsMessage tsMessage : messageList) {
                    List<TsPayload.PhishItem> phishItemList = tsMessage.getRealtimePhishsList();
                    for (TsPayload.PhishItem phishItem : phishItemList) {
                        MessageManager.DeviceMessage tempMessage = new MessageManager.DeviceMessage();
                        // Item time is in seconds, and the cast comes before the multiplication so
                        // the product is computed in long. For 1,700,000,000 s the result,
                        // 1,700,000,000,000 ms, is far above the int maximum of 2,147,483,647.
                        tempMessage.date = (long) phishItem.getTime() * 1000;
                        tempMessage.status = MessageManager.MessageStatus.UNREAD;
                        tempMessage.type = MessageManager.MessageType.PHISH_MSG;
                        // The content is the JSON form of a one-element array holding just this
                        // item.
                        tempMessage.content = JsonHelper.PhishJson.toJson(new TsPayload.PhishItem[]{phishItem});

                        AppState.getInstance().scanController.addMessage(String.valueOf(deviceId), tempMessage, false);
                    }
                }
            }
        } else {
            // Any other reply type becomes a failure whose message names that type, and it is
            // logged under the receiver tag.
            result.code = 0;
            result.message = "Get error type: " + payloadContext.getType();
            Logger.error("Connect.Receiver", "PhishReceiver(), " + result.message);
        }
        return result;
    }

    @Override
    public NotificationCompat.Builder buildNotification(Notification.Event event) {
        // No notification is built for an unknown or unpaired device.
        if (device == null || !device.isOnline()) {
            return null;
        }
        // The title is the phishing text, then " - " and the device name, for example "<phish
        // text> - Laptop".
        StringBuilder notificationTitle = new StringBuilder();
        notificationTitle.append(context.getString(R.string.phish_event));
        if (device != null) {
            notificationTitle.append(" - " + device.getName());
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // create a notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_malware_event_s_w)
                .setLargeIcon(UiUtils.getLargeIcon(context))
                .setContentTitle(notificationTitle.toString())
                .setAutoCancel(true)
                .setSound(defaultSoundUri);
        mBuilder.setColor(0xFFFF9D41);
        return mBuilder;
    }
}
