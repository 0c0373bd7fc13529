/*
 * Applies the results of a full device check to the pending check task and closes the check when
 * its last stage arrives. parseResponse looks up the FullCheckState that the connection controller
 * keeps for this device's full check and decodes the payload reply into per-category scan results.
 * It stores the speedup, malware and trash lists on that task and moves its taskType forward. The
 * trash stage ends the check by setting the device status to pending, stopping the result monitor,
 * finishing the task and, when every list is empty, recording a clean-result message. After each
 * decoded message it requests a reload and signals listeners, and buildNotification returns null.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.DeviceStatus;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.DeviceDashboardActivity;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.DeviceManager;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.task.BaseTaskFunc;
import com.qihoo.safe.connect.task.FullCheckState;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import java.util.List;

import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload;
import qh.connect.notification.Notification;

public class ScanResultReceiver extends ReceiverBase {

    private final String logTag5;

    public ScanResultReceiver(Context context, long deviceId) {
        super(context, deviceId);
        this.logTag5 = "Connect.ScanResultReceiver";
        this.queryType = "exam_scan_result";
    }

    @Override
    public ResponseCallback.Result parseResponse(Adm.ServerMessage message) {
        ResponseCallback.Result result;
        // No device means no task can be looked up, so the call fails with the internal-error
        // text.
        if (device == null) {
            result = new ResponseCallback.Result();
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_internal);
            return result;
        }

        // The task is shared state held by the connection controller; this method changes it in
        // place, so every reader of the same task sees the new lists and stage.
        FullCheckState task = (FullCheckState) AppState.getInstance().connectionController.getTaskResult(ActionController.ActionType.PCSAFE_FULL_CHECK, device);

        result = new ResponseCallback.Result();
        // Without a pending full-check task there is nowhere to put results, so the reply is
        // rejected with success set to false.
        if (task == null) {
            if (device != null) {
                Logger.error(logTag5, "Empty scan result - " + device.toString());
            } else {
                Logger.error(logTag5, "Empty scan result - " + device);
            }
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_internal);
            result.success = false;
            return result;
        }

        Adm.ServerMessage.TsPayloadContext payloadContext = message.getTsPayloadCtx();
        if (payloadContext.getType() == Adm.ServerMessage.TsPayloadContext.Type.QUERY_OK) {
            // A QUERY_OK reply with no payloads changes nothing and returns the result as
            // constructed.
            if (payloadContext.getTsPayloadsList().size() > 0) {
                Logger.debug(logTag5, "ScanResultReceiver(): find serial ID - " + task.pendingCount);

                // task.pendingCount, which the log above calls the serial ID, goes to the parser
                // along with the SCAN_RESULT type; the parser fills result and returns the
                // messages plus a timestamp.
                Pair<List<TsPayload.TsMessage>, Long> pair = ProtobufHelper.parseExamScanResults(payloadContext.getTsPayloadsList(), TsPayload.Examination.Type.SCAN_RESULT, task.pendingCount, result);
                // Only a positive timestamp is recorded, so a reply without one leaves the
                // device's stored timestamp unchanged.
                if (pair.second > 0) {
                    putTimestamp(deviceId, pair.second);
                }
                List<TsPayload.TsMessage> messageList = pair.first;
                for (TsPayload.TsMessage tsMessage : messageList) {
                    if (tsMessage.getExamination().getScanResult().getType() == TsPayload.Examination.ExamCategory.SPEEDUPS) {
                        // A crashed engine stores null instead of a list, and the emptiness check
                        // further down treats null the same as an empty list.
                        if (tsMessage.getExamination().getScanResult().getScanStatus() != TsPayload.Examination.TsEngineStatus.CRASHED) {
                            task.speedupItems = tsMessage.getExamination().getScanResult().getSpeedupsList();
                        } else {
                            task.speedupItems = null;
                        }
                        // A stage advances taskType only while the task is not yet finished, so a
                        // speedup or malware result that arrives after the trash stage cannot move
                        // a finished task back. Speedups move the task to SCAN_VIRUS_TASK.
                        if (task.taskType != BaseTaskFunc.TaskType.FINISH_TASK) {
                            task.taskType = BaseTaskFunc.TaskType.SCAN_VIRUS_TASK;
                        }
                        Logger.debug(logTag5, "ScanResultReceiver(), reload speedup ... \n" + task.speedupItems);
                    } else if (tsMessage.getExamination().getScanResult().getType() == TsPayload.Examination.ExamCategory.MALWARES) {
                        if (tsMessage.getExamination().getScanResult().getScanStatus() != TsPayload.Examination.TsEngineStatus.CRASHED) {
                            task.malwareItems = tsMessage.getExamination().getScanResult().getMalwaresList();
                        } else {
                            task.malwareItems = null;
                        }
                        // Malware results move the task to TRASH_TASK under the same finished-task
                        // guard.
                        if (task.taskType != BaseTaskFunc.TaskType.FINISH_TASK) {
                            task.taskType = BaseTaskFunc.TaskType.TRASH_TASK;
                        }
                        Logger.debug(logTag5, "ScanResultReceiver(), reload malware ... \n" + task.malwareItems);
                    } else if (tsMessage.getExamination().getScanResult().getType() == TsPayload.Examination.ExamCategory.TRASHES) {
                        if (tsMessage.getExamination().getScanResult().getScanStatus() != TsPayload.Examination.TsEngineStatus.CRASHED) {
                            task.trashItems = tsMessage.getExamination().getScanResult().getTrashesList();
                        } else {
                            task.trashItems = null;
                        }
                        Logger.debug(logTag5, "ScanResultReceiver(), reload trash ... \n" + task.trashItems);

                        // The trash category acts as the final stage: the device's full-check
                        // status changes, the exam_scan_result monitor stops, and the task is
                        // forced to FINISH_TASK whatever its previous stage.
                        device.setActiveStatus(ActionController.ActionType.PCSAFE_FULL_CHECK, DeviceStatus.ActiveState.DEVICE_ACTIVE_PENDING);

                        AppState.getInstance().scanController.stopMonitor(String.valueOf(deviceId), "exam_scan_result");
                        task.taskType = BaseTaskFunc.TaskType.FINISH_TASK;

                        // Clean means each list is null or empty. For example, a crashed speedup
                        // engine (null), zero malware items and zero trash items still count as
                        // clean.
                        if ((task.speedupItems == null || task.speedupItems.size() == 0)
                                && (task.malwareItems == null || task.malwareItems.size() == 0)
                                && (task.trashItems == null || task.trashItems.size() == 0)) {
                            // nothing found, record a clean result message
                            MessageManager.DeviceMessage tempMessage = new MessageManager.DeviceMessage();
                            // Both the message date and lastScanTime come from the first payload's
                            // timestamp, even when the trash result came from a later payload.
                            tempMessage.date = payloadContext.getTsPayloads(0).getTimeStamp();
                            task.lastScanTime = payloadContext.getTsPayloads(0).getTimeStamp();
                            tempMessage.status = MessageManager.MessageStatus.READ;
                            tempMessage.type = MessageManager.MessageType.CLEAN_RESULT_MSG;
                            tempMessage.content = null;

                            AppState.getInstance().scanController.addMessage(String.valueOf(deviceId), tempMessage, false);
                        }
                    }

                    // These steps run once for every decoded message of any category, so a reply
                    // carrying three categories reloads and signals three times.
                    AppState.getInstance().connectionController.requestReload(String.valueOf(deviceId));
                    DeviceManager.ActivityListener activityListener = AppState.getInstance().deviceManager.getTopListener(String.valueOf(deviceId));
                    // Only the top listener for this device is signalled, and only when it is a
                    // dashboard screen with a handler; the broadcast below goes out in either
                    // case.
                    if (activityListener != null
                            && activityListener.activity instanceof DeviceDashboardActivity
                            && activityListener.handler != null) {
                        Message msg = activityListener.handler.obtainMessage(28682);
                        activityListener.handler.sendMessage(msg);
                    }
                    AppState.getInstance().deviceManager.broadcastMessage(String.valueOf(deviceId), 14);
                }
            }
        } else {
            // Any reply type other than QUERY_OK is a failure with the generic response-error
            // text.
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.response_error);
        }
        return result;
    }

    @Override
    public NotificationCompat.Builder buildNotification(Notification.Event event) {
        return null;
    }
}
