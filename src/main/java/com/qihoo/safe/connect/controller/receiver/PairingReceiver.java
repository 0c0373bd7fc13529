/*
 * Handles a pairing event for one device. buildMessage turns the event into a device-info query
 * for that device over the current session. parseResponse then merges the returned device records
 * into the device manager, attaches an unread pairing message to each device and signals the UI
 * handler. buildNotification supplies an auto-cancelling notification with the default sound,
 * titled with the pairing text. buildMessage must run before parseResponse, because it sets both
 * the device id used for the query and the timestamp put on every resulting message.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import qh.connect.adm.Adm;
import qh.connect.notification.Notification;

public class PairingReceiver extends ReceiverBase {
    /**
     * Time of the latest buildMessage call, in milliseconds since the epoch; parseResponse copies
     * it into each pairing message's date, so all messages from one response share the same date.
     */
    private Long timestamp;

    public PairingReceiver(Context context, long deviceId) {
        super(context, deviceId);
        this.pageType = ReceiverBase.PageType.DEVICE_PAGE;
    }

    @Override
    public Adm.ClientMessage buildMessage(Notification.Event event) {
        // Set before the session check, so even a call that returns null updates the timestamp.
        timestamp = System.currentTimeMillis();
        // Without a main controller and an open session no request can be built; the null return
        // means nothing is sent for this event.
        if (AppState.getInstance().mainController == null ||
                AppState.getInstance().mainController.getSession() == null) {
            return null;
        }
        // The event's device id replaces the one given to the constructor, so later handling uses
        // the device named by the event.
        deviceId = event.getTsDeviceCtx().getTsDeviceId();
        return ProtobufHelper.buildQueryTsDevicesInfoRequest(AppState.getInstance().mainController.getSession(), String.valueOf(deviceId));
    }

    @Override
    public ResponseCallback.Result parseResponse(Adm.ServerMessage message) {
        ResponseCallback.Result result = new ResponseCallback.Result();

        switch (message.getType()) {
            // Only a device-info reply counts as success (code 1); any other message type falls to
            // the default branch with code 0 and the generic response-error text.
            case TS_DEVICES_INFO:
                Logger.info("Connect.DeviceManager",
                        "+Sync from receiver: " + message.getTsDevicesInfoCtx().getTsDevicesInfoList().size());
                // Each returned device is handled on its own; an empty list logs a count of 0 and
                // still reports success without touching any device.
                for (Adm.TsDeviceInfo info : message.getTsDevicesInfoCtx().getTsDevicesInfoList()) {
                    MessageManager.DeviceMessage tempMessage = new MessageManager.DeviceMessage();
                    tempMessage.date = timestamp;
                    tempMessage.status = MessageManager.MessageStatus.UNREAD;
                    tempMessage.type = MessageManager.MessageType.PAIRING_MSG;
                    tempMessage.content = context.getString(R.string.pairing_event);
                    // The server record is merged into the locally known device first, and the
                    // merged result is what gets stored and whose uid keys the new message.
                    DeviceInfo deviceInfo = AppState.getInstance().deviceManager.mergeServerDevice(info);
                    AppState.getInstance().deviceManager.updateDevice(deviceInfo, false);
                    AppState.getInstance().scanController.addMessage(deviceInfo.getUid(), tempMessage, false);
                    // The UI handler may be absent; the signal is then skipped while the device
                    // and message updates above still happen. One signal is posted per device, so
                    // a reply with two devices posts it twice.
                    if (AppState.getInstance().uiHandler != null) {
                        Message msg = AppState.getInstance().uiHandler.obtainMessage(24580);
                        AppState.getInstance().uiHandler.sendMessage(msg);
                    }
                }
                Logger.info("Connect.DeviceManager",
                        "-Sync from receiver");
                AppState.getInstance().deviceManager.logDevices();
                result.code = 1;
                break;
            default:
                result.code = 0;
                result.message = AppState.getInstance().application.getString(R.string.response_error);
        }
        return result;
    }

    @Override
    public NotificationCompat.Builder buildNotification(Notification.Event event) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // create a notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_pairing_w)
                .setLargeIcon(UiUtils.getLargeIcon(context))
                .setContentTitle(context.getString(R.string.pairing_event))
                .setAutoCancel(true)
                .setSound(defaultSoundUri);
        mBuilder.setColor(0xFF24B7E8);
        return mBuilder;
    }
}
