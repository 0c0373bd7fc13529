/*
 * Parses the update-status query response for one device and reacts to the statuses it contains.
 * Each parsed message is checked for finish, update failure, already-updating, or user cancel. On
 * a match it clears the PCSAFE_UPDATE active status, dispatches numbered messages through the
 * device manager, and broadcasts 14 for the device. Failure cases also turn the result into code 0
 * with a localized message. The finish case additionally re-queries production info, and only a
 * successful query dispatches a further message.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import java.util.List;

import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload.TsMessage;
import qh.connect.adm.TsPayload.TsUpdateMessage;
import qh.connect.notification.Notification;

public class TsUpdateReceiver extends ReceiverBase {

	public TsUpdateReceiver(Context context, long deviceId) {
		super(context, deviceId);
		this.queryType = "ts_update";
	}

	@Override
	public ResponseCallback.Result parseResponse(Adm.ServerMessage message) {
		Result respResult;

		// A missing device fails immediately with the internal-error string, before the payload is
		// read.
		if (device == null) {
			respResult = new Result();
			respResult.code = 0;
			respResult.message = AppState.getInstance().application.getString(R.string.error_response_internal);
			return respResult;
		} 

		respResult = new Result();

		Adm.ServerMessage.TsPayloadContext payloadCtx = message.getTsPayloadCtx();
		if (payloadCtx.getType() == Adm.ServerMessage.TsPayloadContext.Type.QUERY_OK) {
			Pair< List<TsMessage>, Long > result = ProtobufHelper.parseTsUpdateResults(payloadCtx.getTsPayloadsList(),
									-1, respResult);
			// parseTsUpdateResults reports success through respResult.code == 1. Any other code is
			// returned as the parser left it.
			if (respResult.code == 1) {
				// The parser's timestamp is saved for this device before any status is acted on.
				putTimestamp(deviceId, result.second);
				
				// Messages are handled in the parser's order. The finish, update-fail and cancel
				// branches break, so later messages in the same response are not examined.
				for (TsMessage tsMessage : result.first) {
					TsUpdateMessage tsUpdateMessage = tsMessage.getTsUpdate();					
					if (tsUpdateMessage.getTsStatus() == TsUpdateMessage.Status.TS_PEOGRESS_FINISH) {
						AppState.getInstance().scanController.stopMonitor(String.valueOf(deviceId), "ts_update");

						device.removeActiveStatus(ActionController.ActionType.PCSAFE_UPDATE);

						// Message 15 is dispatched only when this callback receives code 1.
						// Messages 9 and 14 below are sent without waiting for that outcome.
						AppState.getInstance().deviceManager.queryProductionInfo(device, new ResponseCallback() {
							@Override
							public void onStart() {
							}

							@Override
							public void onResult(Result result) {
								if (result.code == 1) {
									AppState.getInstance().deviceManager.dispatchMessage(device.getDeviceId(),
										15, null);
								}
							}
						});
						AppState.getInstance().deviceManager.dispatchMessage(device.getDeviceId(),
										9, null);
						AppState.getInstance().deviceManager.broadcastMessage(String.valueOf(deviceId),
								14);
						
						break;
					} else if (tsUpdateMessage.getTsStatus() == TsUpdateMessage.Status.TS_ERROR_UPDATING_FAIL) {
						AppState.getInstance().scanController.stopMonitor(String.valueOf(deviceId), "ts_update");

						// The same localized string becomes the result message and is dispatched
						// with 5, so callers and listeners see the same text.
						respResult.code = 0;
						respResult.message = AppState.getInstance().application.getString(R.string.error_update_command);
						device.removeActiveStatus(ActionController.ActionType.PCSAFE_UPDATE);
						AppState.getInstance().deviceManager.dispatchMessage(device.getDeviceId(),
										5, AppState.getInstance().application.getString(R.string.error_update_command));
						
						AppState.getInstance().deviceManager.dispatchMessage(device.getDeviceId(),
										9, null);

						AppState.getInstance().deviceManager.broadcastMessage(String.valueOf(deviceId),
								14);
						break;
					} else if (tsUpdateMessage.getTsStatus() == TsUpdateMessage.Status.TS_ERROR_IS_UPDATING) {

						// Unlike the other branches, this one neither stops the monitor nor
						// breaks. Later messages in the response are still examined and can
						// overwrite respResult.
						respResult.code = 0;
						respResult.message = AppState.getInstance().application.getString(R.string.error_update_in_progress);
						device.removeActiveStatus(ActionController.ActionType.PCSAFE_UPDATE);
						AppState.getInstance().deviceManager.dispatchMessage(device.getDeviceId(),
										5, AppState.getInstance().application.getString(R.string.error_update_in_progress));
						
						AppState.getInstance().deviceManager.dispatchMessage(device.getDeviceId(),
										9, null);

						AppState.getInstance().deviceManager.broadcastMessage(String.valueOf(deviceId),
								14);						
					} else if (tsUpdateMessage.getType() == TsUpdateMessage.Type.TS_USER_CANCEL) {
						AppState.getInstance().scanController.stopMonitor(String.valueOf(deviceId), "ts_update");
						
						respResult.code = 0;
						respResult.message = AppState.getInstance().application.getString(R.string.error_update_cancel_by_user);	
						device.removeActiveStatus(ActionController.ActionType.PCSAFE_UPDATE);
						AppState.getInstance().deviceManager.dispatchMessage(device.getDeviceId(),
										5, AppState.getInstance().application.getString(R.string.error_update_cancel_by_user));																
						
						AppState.getInstance().deviceManager.dispatchMessage(device.getDeviceId(),
										9, null);
						
						AppState.getInstance().deviceManager.broadcastMessage(String.valueOf(deviceId),
								14);						
						break;
					}
				}
			} else {
				return respResult;
			}
		} else {
			// A non-QUERY_OK response becomes a failure naming the received type, and it is
			// logged.
			respResult.code = 0;
			respResult.message = "Get error type: " + payloadCtx.getType();
			Logger.e("Connect.Receiver", "TSUpdateReceiver(), " + respResult.message);
			return respResult;
		}

		return respResult;
	}

	@Override
	public NotificationCompat.Builder buildNotification(Notification.Event event) {
		// Update events produce no notification.
		return null;
	}
}
