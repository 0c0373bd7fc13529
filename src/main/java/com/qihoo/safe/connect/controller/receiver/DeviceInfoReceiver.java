package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.util.Logger;

import qh.connect.adm.Adm;
import qh.connect.notification.Notification;

/**
 * Handles a PC going online or offline. The device's status (8192 online, 16384 offline, as
 * DeviceManager.mergeServerDevice sets it) is updated and saved on this side; an offline device's
 * open screens are told and its control is dropped. Nothing is sent to the server.
 */
public class DeviceInfoReceiver extends ReceiverBase {

    public DeviceInfoReceiver(Context context, long deviceId) {
        super(context, deviceId);
        this.queryType = "device_info";
        this.pageType = PageType.DEVICE_PAGE;
    }

    @Override
    public Adm.ClientMessage buildMessage(Notification.Event event) {
        deviceId = event.getTsDeviceCtx().getTsDeviceId();
        device = AppState.getInstance().deviceManager.getDevice(String.valueOf(deviceId));
        if (device == null) {
            return null;
        }

        boolean online = event.getTsDeviceCtx().getType() == Notification.Event.TsDeviceContext.Type.ONLINE;
        Logger.info(logTag, "DeviceInfoReceiver(), " + device.getUid() + " online: " + online);
        device.setStatus(online ? 8192 : 16384);
        AppState.getInstance().deviceManager.updateDevice(device, false);
        if (!online) {
            AppState.getInstance().deviceManager.notifyOffline(device.getUid(), 16384);
        }
        AppState.getInstance().deviceManager.broadcastMessage(device.getUid(), 14);
        if (AppState.getInstance().uiHandler != null) {
            Message msg = AppState.getInstance().uiHandler.obtainMessage(24582);
            AppState.getInstance().uiHandler.sendMessage(msg);
        }
        return null;
    }

    @Override
    public Result parseResponse(Adm.ServerMessage message) {
        // No request is sent, so there is no reply to read.
        return new Result(1, null);
    }

    @Override
    public NotificationCompat.Builder buildNotification(Notification.Event event) {
        return null;
    }
}
