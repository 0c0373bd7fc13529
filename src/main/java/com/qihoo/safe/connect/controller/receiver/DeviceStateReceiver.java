/*
 * Turns a TS_DEVICE_INFO event into a TS_DEVICES_INFO query for that PC and passes other events to
 * the base class. parseResponse then branches on the reply type. Device records are merged, saved
 * and broadcast, and offline ones (status 16384) are notified. A TS_PAYLOAD reply stores its
 * newest timestamp and asks the device's screens to reload. No system notification is built.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import qh.connect.Common;
import qh.connect.adm.Adm;
import qh.connect.notification.Notification;

/**
 * Handles any other change of a PC ("device_state"): its record is fetched again from the server
 * (TS_DEVICES_INFO GET) and merged. A "device_state" payload (the PC's scan state changed) makes
 * the open screens of that device reload.
 */
public class DeviceStateReceiver extends ReceiverBase {

    public DeviceStateReceiver(Context context, long deviceId) {
        super(context, deviceId);
        this.queryType = "device_state";
        this.pageType = PageType.DEVICE_PAGE;
    }

    @Override
    public Adm.ClientMessage buildMessage(Notification.Event event) {
        // Only TS_DEVICE_INFO events take the device-record path below.
        if (event.getType() != Notification.Event.Type.TS_DEVICE_INFO) {
            return super.buildMessage(event);
        }
        String token = AppState.getInstance().mainController.getUserToken();
        // deviceId and device are set before the token check, so they change even when null is
        // returned; device stays null for an id not known locally.
        deviceId = event.getTsDeviceCtx().getTsDeviceId();
        device = AppState.getInstance().deviceManager.getDevice(String.valueOf(deviceId));
        if (token == null) {
            return null;
        }
        return ProtobufHelper.buildQueryTsDevicesInfoRequest(token, String.valueOf(deviceId));
    }

    @Override
    public Result parseResponse(Adm.ServerMessage message) {
        Result result = new Result(1, null);
        switch (message.getType()) {
            case TS_DEVICES_INFO:
                // An empty list merges nothing, but the UI message below is still posted.
                for (Adm.TsDeviceInfo info : message.getTsDevicesInfoCtx().getTsDevicesInfoList()) {
                    DeviceInfo merged = AppState.getInstance().deviceManager.mergeServerDevice(info);
                    AppState.getInstance().deviceManager.updateDevice(merged, false);
                    if (merged.getStatus() == 16384) {
                        AppState.getInstance().deviceManager.notifyOffline(merged.getUid(), 16384);
                    }
                    AppState.getInstance().deviceManager.broadcastMessage(merged.getUid(), 14);
                }
                // One 24582 message follows the loop, so several merged devices cause a single UI
                // refresh.
                if (AppState.getInstance().uiHandler != null) {
                    Message msg = AppState.getInstance().uiHandler.obtainMessage(24582);
                    AppState.getInstance().uiHandler.sendMessage(msg);
                }
                break;
            case TS_PAYLOAD:
                if (device == null) {
                    result.code = 0;
                    result.message = context.getString(R.string.error_response_internal);
                    break;
                }
                // newest is the largest payload timestamp: stamps 100, 250 and 180 store 250,
                // while an empty list leaves 0 and the stored timestamp unchanged.
                long newest = 0;
                for (Common.TsPayload payload : message.getTsPayloadCtx().getTsPayloadsList()) {
                    newest = Math.max(newest, payload.getTimeStamp());
                }
                if (newest > 0) {
                    putTimestamp(deviceId, newest);
                }
                AppState.getInstance().connectionController.requestReload(device.getUid());
                AppState.getInstance().deviceManager.broadcastMessage(device.getUid(), 14);
                break;
            default:
                // Any other reply type is reported as failure with a generic error.
                result.code = 0;
                result.message = context.getString(R.string.response_error);
                Logger.error(logTag, "DeviceStateReceiver(), wrong type: " + message.getType());
                break;
        }
        return result;
    }

    @Override
    public NotificationCompat.Builder buildNotification(Notification.Event event) {
        return null;
    }
}
