/*
 * Merges the clean-result messages of a full device check into the shared check state, and records
 * the finished result once. parseResponse looks up the FullCheckState that the connection
 * controller holds for the device. It copies the malware, speedup and trash parts into that
 * state's CleanResult builder while advancing taskType. After each message it asks for a reload
 * and notifies the top dashboard and other listeners. When the trash part arrives the check counts
 * as finished: the built result is stored as a read message unless its timestamp repeats, and
 * monitoring of the "exam_clean_result" query stops. No notification is built for this query.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.DeviceDashboardActivity;
import com.qihoo.safe.connect.controller.ActionController.ActionType;
import com.qihoo.safe.connect.controller.MessageManager.DeviceMessage;
import com.qihoo.safe.connect.controller.MessageManager.MessageStatus;
import com.qihoo.safe.connect.controller.MessageManager.MessageType;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.DeviceManager.ActivityListener;
import com.qihoo.safe.connect.task.BaseTaskFunc;
import com.qihoo.safe.connect.task.FullCheckState;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import java.util.List;
import java.util.concurrent.Executors;

import qh.connect.adm.Adm.ServerMessage;
import qh.connect.adm.Adm.ServerMessage.TsPayloadContext;
import qh.connect.adm.TsPayload;
import qh.connect.adm.TsPayload.Examination.CleanResult;
import qh.connect.adm.TsPayload.TsMessage;
import qh.connect.notification.Notification.Event;

public class CleanResultReceiver extends ReceiverBase {

    private final String logTag2 = "Connect.CleanResultReceiver";

    /**
     * Timestamp of the last finished result that was stored; it is kept per instance so the same
     * result is not stored twice.
     */
    private long lastResultTime = 0;

    static {
        // Assigns the executor field inherited from ReceiverBase, which is static, so once this
        // class is loaded every receiver queues its work on this new single thread.
        executor = Executors.newSingleThreadExecutor();
    }

    public CleanResultReceiver(Context context, long defaultTimestamp) {
        super(context, defaultTimestamp);

        this.queryType = "exam_clean_result";
    }

    @Override
    public ResponseCallback.Result parseResponse(ServerMessage response) {
        ResponseCallback.Result result = null;
        if (device == null) {
            result = new ResponseCallback.Result();
            result.code = 0;
            result.message = AppState.getInstance().application.getString(R.string.error_response_internal);
        } else {
            // Mutable check state owned by the connection controller and shared across responses;
            // it carries pendingCount, logged as the request id, and the parts that have arrived
            // so far.
            FullCheckState fullCheckState = (FullCheckState) AppState.getInstance().connectionController
                .getTaskResult(ActionType.PCSAFE_FULL_CHECK, device);
            result = new ResponseCallback.Result();

            // Without a running full check there is nothing to merge into, so the reply is
            // rejected with success set to false.
            if (fullCheckState == null) {
                if (device != null) {
                    Logger.e(logTag2, "Empty scan result - " + device.toString());
                } else {
                    Logger.e(logTag2, "Empty scan result - " + device);
                }
                result.code = 0;
                result.message = AppState.getInstance().application.getString(R.string.error_response_internal);
                result.success = false;
            } else {
                TsPayloadContext tsCtx = response.getTsPayloadCtx();

                if (tsCtx.getType() == TsPayloadContext.Type.QUERY_OK) {
                    // A QUERY_OK reply with no payloads leaves result at the Result() defaults and
                    // changes no state.
                    if (tsCtx.getTsPayloadsList().size() > 0) {
                        Logger.d(logTag2, "CleanResultReceiver(), Find reqId: " + fullCheckState.pendingCount);
                        // pendingCount is passed to the helper along with the CLEAN_RESULT type,
                        // and result receives the parse status.
                        Pair<List<TsMessage>, Long> resultPair = ProtobufHelper.parseExamCleanResults(tsCtx.getTsPayloadsList(),
                            TsPayload.Examination.Type.CLEAN_RESULT, fullCheckState.pendingCount, result);

                        // The newest payload time, if positive, becomes the device's stored
                        // timestamp; putTimestamp never moves it backwards.
                        if (resultPair.second > 0) {
                            putTimestamp(deviceId, resultPair.second);
                        }

                        // Created on first use, so parts from earlier responses are kept and later
                        // parts are added to the same builder.
                        if (fullCheckState.cleanResultBuilder == null) {
                            fullCheckState.cleanResultBuilder = CleanResult.newBuilder();
                        }

                        for (TsMessage tsMessage : resultPair.first) {
                            Logger.d(logTag2, "CleanResultReceiver(), TsMessage ... \n" + tsMessage.toString());
                            switch (tsMessage.getExamination().getCleanResult().getType()) {
                                case MALWARES:
                                    Logger.d(logTag2, "CleanResultReceiver(), get malware result");
                                    // A crashed engine clears that list on the state. Otherwise
                                    // taskType is raised to TRASH_TASK by ordinal and never
                                    // lowered, and the builder's malwares are replaced rather than
                                    // appended.
                                    if (tsMessage.getExamination().getCleanResult().getCleanStatus() == TsPayload.Examination.TsEngineStatus.CRASHED) {
                                        fullCheckState.malwareItems = null;
                                    } else {
                                        if (fullCheckState.taskType.ordinal() < BaseTaskFunc.TaskType.TRASH_TASK.ordinal()) {
                                            fullCheckState.taskType = BaseTaskFunc.TaskType.TRASH_TASK;
                                        }
                                        fullCheckState.cleanResultBuilder.clearMalwares().addAllMalwares(
                                            tsMessage.getExamination().getCleanResult().getMalwaresList());
                                    }
                                    break;
                                case SPEEDUPS:
                                    Logger.d(logTag2, "CleanResultReceiver(), get speedup result");
                                    // Follows the same rule as malwares, with SCAN_VIRUS_TASK as
                                    // the floor for taskType.
                                    if (tsMessage.getExamination().getCleanResult().getCleanStatus() == TsPayload.Examination.TsEngineStatus.CRASHED) {
                                        fullCheckState.speedupItems = null;
                                    } else {
                                        if (fullCheckState.taskType.ordinal() < BaseTaskFunc.TaskType.SCAN_VIRUS_TASK.ordinal()) {
                                            fullCheckState.taskType = BaseTaskFunc.TaskType.SCAN_VIRUS_TASK;
                                        }
                                        fullCheckState.cleanResultBuilder.clearSpeedups().addAllSpeedups(
                                            tsMessage.getExamination().getCleanResult().getSpeedupsList());
                                    }
                                    break;
                                case TRASHES:
                                    Logger.d(logTag2, "CleanResultReceiver(), get trash result");
                                    if (tsMessage.getExamination().getCleanResult().getCleanStatus() == TsPayload.Examination.TsEngineStatus.CRASHED) {
                                        fullCheckState.trashItems = null;
                                    }
                                    // The trash part always finishes the check, even after a
                                    // crash, and overwrites taskType outright.
                                    fullCheckState.taskType = BaseTaskFunc.TaskType.FINISH_TASK;

                                    fullCheckState.cleanResultBuilder.setTrashes(tsMessage
                                        .getExamination().getCleanResult().getTrashes());

                                    // lastScanTime takes the first payload's timestamp, not this
                                    // message's.
                                    fullCheckState.lastScanTime = tsCtx.getTsPayloads(0).getTimeStamp();
                                    break;
                                default:
                                    break;
                            }

                            // Runs for every parsed message, whether its type is known or not, so
                            // listeners see each partial update.
                            AppState.getInstance().connectionController.requestReload(String.valueOf(deviceId));
                            ActivityListener listener = AppState.getInstance().deviceManager.getTopListener(String.valueOf(deviceId));
                            if (listener != null) {
                                if (listener.activity instanceof DeviceDashboardActivity && listener.handler != null) {
                                    // Only a top DeviceDashboardActivity that has a handler gets
                                    // message 28682.
                                    Message statusMsg = listener.handler.obtainMessage(28682);
                                    listener.handler.sendMessage(statusMsg);
                                }
                            }
                            AppState.getInstance().deviceManager.broadcastMessage(String.valueOf(deviceId), 14);
                        }

                        if (fullCheckState.taskType == BaseTaskFunc.TaskType.FINISH_TASK) {
                            // Two replies whose first payload both have timestamp 500 store a
                            // single message, yet both still stop the monitor below.
                            if (this.lastResultTime != tsCtx.getTsPayloads(0).getTimeStamp()) {
                                DeviceMessage message = new DeviceMessage();
                                message.date = tsCtx.getTsPayloads(0).getTimeStamp();
                                message.status = MessageStatus.READ;
                                message.type = MessageType.CLEAN_RESULT_MSG;
                                // The content is the JSON of everything merged so far.
                                message.content = JsonHelper.ExaminationJson.toJson(fullCheckState.cleanResultBuilder.build());

                                AppState.getInstance().scanController.addMessage(String.valueOf(deviceId), message, false);

                                this.lastResultTime = tsCtx.getTsPayloads(0).getTimeStamp();
                            }

                            // Stopping does not depend on whether a new message was stored.
                            AppState.getInstance().scanController.stopMonitor(String.valueOf(deviceId), "exam_clean_result");
                        }
                    }
                } else {
                    result.code = 0;
                    result.message = AppState.getInstance().application.getString(R.string.response_error);
                }
            }
        }

        return result;
    }

    @Override
    public NotificationCompat.Builder buildNotification(Event event) {
        // Returns null, so this query type produces no notification.
        return null;
    }

}
