/*
 * Folds a virus clean-result response into the scan state that the connection controller holds for
 * the device. The quick-scan state is used when one exists, otherwise the full-scan state. Neither
 * existing is a failure. For each parsed message it does these steps. It collects ignored items
 * and copies the malware results into the state's clean-result builder. It marks the task finished
 * and stores a clean-result message once per timestamp, then stops the clean monitor. After the
 * loop it requests a reload, pokes the dashboard handler, and broadcasts 14.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.DeviceDashboardActivity;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.ActionController.ActionType;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.controller.DeviceManager.ActivityListener;
import com.qihoo.safe.connect.controller.MessageManager.DeviceMessage;
import com.qihoo.safe.connect.controller.MessageManager.MessageStatus;
import com.qihoo.safe.connect.controller.MessageManager.MessageType;
import com.qihoo.safe.connect.DeviceStatus.ActiveState;
import com.qihoo.safe.connect.task.BaseTaskFunc.TaskType;
import com.qihoo.safe.connect.task.VirusScanState;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import java.util.ArrayList;
import java.util.List;

import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload.TsMessage;
import qh.connect.adm.TsPayload.VirusScan;
import qh.connect.adm.TsPayload.VirusScan.CleanResult;
import qh.connect.adm.TsPayload.VirusScan.CleanResult.CleanFlag;
import qh.connect.adm.TsPayload.VirusScan.CleanResult.MalwareResult;
import qh.connect.adm.TsPayload.VirusScan.TsEngineStatus;
import qh.connect.notification.Notification;

public class VirusCleanResultReceiver extends ReceiverBase {
	/**
	 * Timestamp of the last clean-result message this instance stored. It starts at 0, so the
	 * first response with a non-zero timestamp is always stored.
	 */
	private long lastTimeStamp = 0;

	public VirusCleanResultReceiver(Context context, long deviceId) {
		super(context, deviceId);

		this.queryType = "virus_clean_result";
	}

	@Override
	public Result parseResponse(Adm.ServerMessage message) {
		Result respResult;
		// A missing device fails with the internal-error string before any scan state is looked
		// up.
		if (device == null) {
			respResult = new Result();
			respResult.code = 0;
			respResult.message = AppState.getInstance().application.getString(R.string.error_response_internal);
			return respResult;
		}

		// Quick scan is the default. actionType switches to full scan only when there is no
		// quick-scan task result, and it then picks the message type stored below.
		ActionType actionType = ActionType.PCSAFE_QUICK_SCAN;

		VirusScanState state;
		if (AppState.getInstance().connectionController.getTaskResult(ActionController.ActionType.PCSAFE_QUICK_SCAN, device) != null) {
			state = (VirusScanState)AppState.getInstance().connectionController.getTaskResult(
					ActionController.ActionType.PCSAFE_QUICK_SCAN, device);
		} else {
			state = (VirusScanState)AppState.getInstance().connectionController.getTaskResult(
					ActionController.ActionType.PCSAFE_FULL_SCAN, device);
			actionType = ActionType.PCSAFE_FULL_SCAN;
		}

		respResult = new Result();

		// Without scan state there is nothing to update, so the result is code 0 with success set
		// to false.
		if (state == null) {
			if (device != null) {
				Logger.e("Connect.Receiver",
						"Empty scan result - " + device.toString());
			} else {
				Logger.e("Connect.Receiver",
						"Empty scan result - " + device);
			}

			respResult.code = 0;
			respResult.message = AppState.getInstance().application.getString(R.string.error_response_internal);
			respResult.success = false;
			return respResult;
		}

		Adm.ServerMessage.TsPayloadContext payloadCtx = message.getTsPayloadCtx();

		if (payloadCtx.getType() == Adm.ServerMessage.TsPayloadContext.Type.QUERY_OK) {
			// An empty payload list skips all processing and returns respResult as it was created.
			if (payloadCtx.getTsPayloadsList().size() > 0) {
				Logger.d("Connect.Receiver",
						"VirusCleanResultReceiver(), Find reqId: " + state.pendingCount);

				// state.pendingCount is passed along with CLEAN_RESULT, and the parser writes its
				// status into respResult.
				Pair< List<TsMessage>, Long > result = ProtobufHelper.parseVirusCleanResults(payloadCtx.getTsPayloadsList(),
										VirusScan.Type.CLEAN_RESULT, state.pendingCount, respResult);
				// The timestamp is stored only when positive; a 0 leaves the stored one unchanged.
				if (result.second > 0) {
					putTimestamp(deviceId, result.second);
				}
				
				// The builder is created once and kept in the state. The clearMalwares call below
				// means it holds only the latest message's malware list.
				if (state.cleanResultBuilder == null) {
					state.cleanResultBuilder = CleanResult.newBuilder();
				}
				
				for (TsMessage tsMessage : result.first) {
					Logger.d("Connect.Receiver",
									"CleanResultReceiver(), TsMessage ... \n" + tsMessage.toString());
					// A CRASHED clean status drops malwareItems and stops the loop. The builder
					// update, finish marking, saved message and stopMonitor are skipped, but the
					// reload and broadcast after the loop still run.
					if (tsMessage.getVirusScan().getCleanResult().getCleanStatus() == TsEngineStatus.CRASHED) {
						state.malwareItems = null;
						break;
					} else {
						// Collect the items the clean step ignored.
						state.malwareItems = new ArrayList<>();
						for (MalwareResult br : tsMessage.getVirusScan().getCleanResult().getMalwaresList())
							if (br.getCleanFlag() == CleanFlag.RESULT_IGNORED) {
								state.malwareItems.add(br.getItem());
								Logger.d("Connect.Receiver", "Add ignored" + br.getItem());
							}
					}
					
					state.cleanResultBuilder.clearMalwares()
									.addAllMalwares(tsMessage.getVirusScan().getCleanResult().getMalwaresList());
					// Scan time and message date both come from the first payload of the response.
					state.lastScanTime = payloadCtx.getTsPayloads(0).getTimeStamp();
					state.taskType = TaskType.FINISH_TASK;

					device.setActiveStatus(actionType, ActiveState.DEVICE_ACTIVE_PENDING);
					AppState.getInstance().deviceManager.broadcastMessage(String.valueOf(deviceId),
							14);
					
					// Save the clean result only once per timestamp.
					if (lastTimeStamp != payloadCtx.getTsPayloads(0).getTimeStamp()) {
						DeviceMessage record = new DeviceMessage();
						record.date = payloadCtx.getTsPayloads(0).getTimeStamp();
						record.status = MessageStatus.READ;
						if (actionType == ActionType.PCSAFE_QUICK_SCAN)
							record.type = MessageType.QUICK_VIRUS_CLEAN_RESULT_MSG;
						else
							record.type = MessageType.FULL_VIRUS_CLEAN_RESULT_MSG;

						// The saved content is the builder serialized to JSON, so it reflects this
						// message's malware list.
						record.content = JsonHelper.VirusScanJson
								.toJson(state.cleanResultBuilder.build());						

						AppState.getInstance().scanController.addMessage(String.valueOf(deviceId), 
								record, false);
						
						// Example: two messages in one response share first-payload timestamp T.
						// The first is saved and sets lastTimeStamp to T, and the second is
						// skipped.
						lastTimeStamp = payloadCtx.getTsPayloads(0).getTimeStamp();
					}
					
					AppState.getInstance().scanController.stopMonitor(String.valueOf(deviceId), 
							"virus_clean_result");
				}

				// The steps after the loop run whenever the payload list was non-empty, including
				// after a CRASHED break or when the parser returned no messages.
				AppState.getInstance().connectionController
						.requestReload(String.valueOf(deviceId));
				
				ActivityListener listener = AppState.getInstance().deviceManager.getTopListener(
						String.valueOf(deviceId));
				// Message 28682 is sent only when the top listener for this device is the
				// dashboard activity and has a handler.
				if (listener != null
						&& listener.activity instanceof DeviceDashboardActivity
						&& listener.handler != null) {
					Message msg = listener.handler
							.obtainMessage(28682);
					listener.handler.sendMessage(msg);
				}
				
				AppState.getInstance().deviceManager.broadcastMessage(String.valueOf(deviceId),
						14);

			}
		} else {
			// A non-QUERY_OK response becomes code 0 with the generic response_error string. The
			// scan state is left untouched.
			respResult.code = 0;
			respResult.message = AppState.getInstance().application.getString(R.string.response_error);
		}
		return respResult;
	}

	@Override
	public NotificationCompat.Builder buildNotification(Notification.Event event) {
		return null;
	}
}
