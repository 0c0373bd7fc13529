/*
 * Folds virus scan-progress responses into the scan state the connection controller holds for the
 * device. The quick-scan state is used when one exists, otherwise the full-scan state. Parsed
 * messages are walked from last to first. A message at progress 100 finishes the scan: it stores
 * the malware list, sets the pending active status, and stops the scan monitor. When nothing was
 * found, it also saves an empty clean result. A message with progress at or above state.count
 * updates count, current group and per-group issue counts. Both paths request a reload.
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
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import java.util.List;

import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload.TsMessage;
import qh.connect.adm.TsPayload.VirusScan;
import qh.connect.notification.Notification;

public class VirusScanResultReceiver extends ReceiverBase {

	public VirusScanResultReceiver(Context context, long deviceId) {
		super(context, deviceId);

		this.queryType = "virus_scan_result";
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
		// quick-scan task result, and it then picks the message type saved below.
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
				Logger.d("Connect.Receiver", "VirusScanResultReceiver(): find serial ID - "
						+ state.pendingCount);

				Pair<List<TsMessage>, Long> result = ProtobufHelper.parseVirusScanResults(payloadCtx.getTsPayloadsList(),
										VirusScan.Type.SCAN_RESULT,
										state.pendingCount, respResult);
				// The timestamp is stored only when positive; a 0 leaves the stored one unchanged.
				if (result.second > 0) {
					putTimestamp(deviceId, result.second);
				}

				// The list is walked backwards. Example: with count 0 and progress values 40 then
				// 60 in list order, 60 is applied first. Then 40 fails the count check and is
				// skipped.
				for (int i = result.first.size() - 1; i >= 0; i --) {
					TsMessage tsMessage = result.first.get(i);

					Logger.d("Connect.Receiver",
									"ScanResultReceiver(), reload malware ... \n"
									+ state.malwareItems + " "
									+ tsMessage.getVirusScan().getScanResult().getProgress().getCurPos());

					// Progress 100 is checked before the count test, so a completion message is
					// handled even when count is already 100.
					if (tsMessage.getVirusScan().getScanResult().getProgress().getCurPos() == 100) {
						state.count = tsMessage.getVirusScan().getScanResult().getProgress().getCurPos();
						state.malwareItems = tsMessage.getVirusScan().getScanResult().getMalwaresList();
						device.setActiveStatus(actionType, ActiveState.DEVICE_ACTIVE_PENDING);
						AppState.getInstance().scanController.stopMonitor(String.valueOf(deviceId),
								"virus_scan_result");
						state.taskType = TaskType.FINISH_TASK;

						// With no malware items no clean step follows, so an empty clean result is
						// saved here with null content. lastScanTime is set only in this branch.
						if (state.malwareItems == null || state.malwareItems.size() == 0) {
							// Nothing found: record an empty clean result.
							DeviceMessage record = new DeviceMessage();
							record.date = payloadCtx.getTsPayloads(0).getTimeStamp();
							state.lastScanTime = payloadCtx.getTsPayloads(0).getTimeStamp();
							record.status = MessageStatus.READ;
							if (actionType == ActionType.PCSAFE_QUICK_SCAN)
								record.type = MessageType.QUICK_VIRUS_CLEAN_RESULT_MSG;
							else
								record.type = MessageType.FULL_VIRUS_CLEAN_RESULT_MSG;

							record.content = null;

							AppState.getInstance().scanController.addMessage(String.valueOf(deviceId), 
									record, false);
						}

						AppState.getInstance().connectionController
								.requestReload(String.valueOf(deviceId));
						// Message 28682 is sent only when the top listener for this device is the
						// dashboard activity and has a handler.
						ActivityListener listener = AppState.getInstance().deviceManager.getTopListener(
								String.valueOf(deviceId));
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
					else if (tsMessage.getVirusScan().getScanResult().hasProgress()
							&& state.count <= tsMessage.getVirusScan().getScanResult().getProgress().getCurPos()) {
						state.count = tsMessage.getVirusScan().getScanResult().getProgress().getCurPos();
						state.currentGroup = tsMessage
								.getVirusScan()
								.getScanResult()
								.getCurrentGroup();
						// Issue counts are keyed by group, and a later message for the same group
						// replaces the earlier value.
						state.groupCounts
								.put(tsMessage.getVirusScan().getScanResult().getCurrentGroup(),
										tsMessage.getVirusScan().getScanResult()
												.getCurrentGroupFoundIssues());
						AppState.getInstance().connectionController
								.requestReload(String.valueOf(deviceId));

						Logger.d("Connect.Receiver",
								"Update progress: " + state.count + ", "
										+ tsMessage.getVirusScan().getScanResult().getCurrentGroup()
										+ ", " + tsMessage.getVirusScan().getScanResult()
										.getCurrentGroupFoundIssues());
					}
				}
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
