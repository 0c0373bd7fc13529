/*
 * Handles an unpair event entirely inside buildMessage. It resolves the device from the event's
 * device id. If the device is online, it warns the listeners, then removes the device from the
 * device manager and posts UI messages. All three overrides return null.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.controller.DeviceManager.RemoveReason;

import qh.connect.adm.Adm;
import qh.connect.notification.Notification;

public class UnpairReceiver extends ReceiverBase {

	public UnpairReceiver(Context context, long deviceId) {
		super(context, deviceId);
	}

	@Override
	public Adm.ClientMessage buildMessage(Notification.Event event) {
		// The constructor's deviceId and device are replaced by the ones named in the event, so
		// the event decides which device is removed.
		deviceId = event.getTsDeviceCtx().getTsDeviceId();

		device = AppState.getInstance().deviceManager.getDevice(String.valueOf(deviceId));
		// An unknown device id leads to no action at all.
		if (device != null) {
			if (device.isOnline()) {
				//Add Message: device was unpaired
				AppState.getInstance().deviceManager.notifyListenersWithText(device.getDeviceId(),
							AppState.getInstance().application.getString(R.string.unpairing_warning_text));
			}
			
			AppState.getInstance().deviceManager.removeDevice(device, false, RemoveReason.REMOVE);
			
			// UI messages are posted only when a UI handler exists. Removal and the listener
			// warning do not depend on it.
			if (AppState.getInstance().uiHandler != null) {
				Message message = AppState.getInstance().uiHandler.obtainMessage(24586);
				AppState.getInstance().uiHandler.sendMessage(message);
				message = AppState.getInstance().uiHandler.obtainMessage(24580);
				AppState.getInstance().uiHandler.sendMessage(message);
				
				// Online state is read again after removeDevice. When it is true, a third UI
				// message follows the two unconditional ones.
				if (device.isOnline()) {
					// Unpairing warning
					message = AppState.getInstance().uiHandler.obtainMessage(24581);
					AppState.getInstance().uiHandler.sendMessage(message);
				}
			}
		}

		return null;
	}

	@Override
	public Result parseResponse(Adm.ServerMessage message) {
		return null;
	}

	@Override
	public NotificationCompat.Builder buildNotification(Notification.Event event) {
		return null;
	}

}
