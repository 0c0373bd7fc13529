/*
 * Parses the server's leave-note query response for one device and builds the notification for a
 * text event. parseResponse needs the inherited `device` to be resolved. It saves the parser's
 * timestamp for the device. It then stores each note whose type is FROM_TS as an unread
 * received-note message, tracking an event for each one. buildNotification makes its title from
 * the event string and the device name.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.controller.MessageManager.DeviceMessage;
import com.qihoo.safe.connect.controller.MessageManager.MessageStatus;
import com.qihoo.safe.connect.controller.MessageManager.MessageType;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload.Text;
import qh.connect.adm.TsPayload.TsMessage;
import qh.connect.notification.Notification;

public class TextReceiver extends ReceiverBase {

	
	public TextReceiver(Context context, long deviceId) {
		super(context, deviceId);

		this.queryType = "leave_note";
	}

	@Override
	public Result parseResponse(Adm.ServerMessage message) {
		Result respResult;
		// Without a resolved device the payload is not read at all; the result is a failure (code
		// 0) carrying the internal-error string.
		if (device == null) {
			respResult = new Result();
			respResult.code = 0;
			respResult.message = AppState.getInstance().application.getString(R.string.error_response_internal);
			return respResult;
		}

		respResult = new Result();
		Adm.ServerMessage.TsPayloadContext payloadCtx = message.getTsPayloadCtx();
		if (payloadCtx.getType() == Adm.ServerMessage.TsPayloadContext.Type.QUERY_OK) {
			// The parser reports through respResult, where code 1 means success. result.first
			// holds the parsed messages and result.second the timestamp that putTimestamp stores
			// for this device.
			Pair< List<TsMessage>, Long > result = ProtobufHelper.parseLeaveNoteResults(payloadCtx.getTsPayloadsList(),
									-1, respResult);
			if (respResult.code == 1) {
				putTimestamp(deviceId, result.second);

				for (TsMessage tsMessage : result.first) {
					Text text = tsMessage.getText();
					// Only notes of type FROM_TS are recorded; notes of any other type are skipped
					// without changing respResult.
					if (text.getType() == Text.Type.FROM_TS) {
						AppState.getInstance().pushController.trackEvent(context, "Notification", "Text");
						
						DeviceMessage record = new DeviceMessage();
						// The date comes from the first payload of the response, not from this
						// note, so several notes in one response share one date.
						record.date = payloadCtx.getTsPayloads(0).getTimeStamp();
						record.status = MessageStatus.UNREAD;
						record.type = MessageType.RECEIVE_NOTE_MSG;
						record.content = text.getMsg();	

						// The device id is passed as a string key, with true as the third
						// argument; the scan and clean receivers pass false here.
						AppState.getInstance().scanController.addMessage(String.valueOf(deviceId), 
								record, true);						
					}
				}
			} else {
				return respResult;
			}
		} else {
			// Any type other than QUERY_OK becomes a failure whose message names the received
			// type. The failure is also logged.
			respResult.code = 0;
			respResult.message = "Get error type: " + payloadCtx.getType();
			Logger.e("Connect.Receiver", "TextReceiver(), " + respResult.message);
			return respResult;
		}

		return respResult;
	}

	@Override
	public NotificationCompat.Builder buildNotification(Notification.Event event) {
		// No device, or an offline device, yields null, so no notification is built.
		if (device == null || !device.isOnline())
			return null;
		
		StringBuilder stringBuilder = new StringBuilder();
		// The title is the text_message_event string, then " - ", then the device name, e.g.
		// "<event text> - Office PC".
		stringBuilder.append(context.getString(R.string.text_message_event)
				+ " - ");
		if (device != null) {
			stringBuilder.append(device.getName());
		}

		Uri notificationSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notifi_ic_message)
				.setLargeIcon(UiUtils.getLargeIcon(context))
				.setContentTitle(stringBuilder.toString()).setAutoCancel(true)
				.setSound(notificationSound);		

		// setColor takes an ARGB int, so the colour is written as a signed int.
		notification.setColor(-14370840);
		
		return notification;
	}
}
