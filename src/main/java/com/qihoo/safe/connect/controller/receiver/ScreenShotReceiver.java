/*
 * Follows a screenshot request through the replies a device sends: acceptance, rejection and the
 * uploaded image. parseResponse presets a failing result and lets ProtobufHelper decode the
 * payload reply and set the code. For each message it then updates the pending ScreenshotTask held
 * by the connection controller, rewrites the request's message and stores a thumbnail message for
 * an uploaded image. When the shot was active, it also posts a rate-limited notification itself.
 * Because that notification is posted from parseResponse through buildScreenShotNotification, the
 * inherited buildNotification hook returns null.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.task.BaseTaskFunc;
import com.qihoo.safe.connect.task.ScreenshotTask;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

import qh.connect.Common;
import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload;
import qh.connect.notification.Notification;

public class ScreenShotReceiver extends ReceiverBase {

    public ScreenShotReceiver(Context context, long deviceId) {
        super(context, deviceId);
        this.queryType = "screen_shot";
    }

    @Override
    public ResponseCallback.Result parseResponse(Adm.ServerMessage message) {
        // The result starts as a failure with the internal-error text; it stays that way on the
        // no-device path, and on the other paths the parser or the error branch overwrites it.
        ResponseCallback.Result result = new ResponseCallback.Result();
        result.code = 0;
        result.message = AppState.getInstance().application.getString(R.string.error_response_internal);
        if (device == null) {
            return result;
        }

        Adm.ServerMessage.TsPayloadContext payloadContext = message.getTsPayloadCtx();
        if (payloadContext.getType() == Adm.ServerMessage.TsPayloadContext.Type.QUERY_OK) {
            // Code 1 from the parser is the only case that stores anything; -1 is passed through
            // as given.
            Pair<List<TsPayload.TsMessage>, Long> pair = ProtobufHelper.parseScreenShots(payloadContext.getTsPayloadsList(), -1, result);
            if (result.code == 1) {
                // Records the returned timestamp for this device before any message is handled.
                putTimestamp(deviceId, pair.second);
                List<TsPayload.TsMessage> messageList = pair.first;
                for (TsPayload.TsMessage tsMessage : messageList) {
                    Logger.debug("Connect.Receiver", "ScreenShotReceiver() : receive type " + tsMessage.getScreenShot().getType());
                    // An acceptance changes nothing here; only rejection and upload replies touch
                    // the task or the messages.
                    if (tsMessage.getScreenShot().getType() == TsPayload.ScreenShot.Type.TS_ACCEPTED) {
                        continue;
                    }
                    else if (tsMessage.getScreenShot().getType() == TsPayload.ScreenShot.Type.TS_REGJECTED) {
                        // On rejection the pending task is fetched and then cleared from the
                        // controller, so a later upload for the same request finds no task.
                        AppState.getInstance().pushController.trackEvent(this.context, "Notification", "Screenshot_Reject");
                        ScreenshotTask task = (ScreenshotTask) AppState.getInstance().connectionController.getTaskResult(ActionController.ActionType.SCREENSHOT, device);
                        AppState.getInstance().connectionController.clearResult(ActionController.ActionType.SCREENSHOT, device);
                        // With a task, it is marked REJECT_TASK and its JSON is stored through
                        // updateMessage as a read TRIGGER_SCREENSHOT message dated with the task's
                        // start time.
                        if (task != null) {
                            MessageManager.DeviceMessage tempMessage = new MessageManager.DeviceMessage();
                            task.taskType = BaseTaskFunc.TaskType.REJECT_TASK;
                            tempMessage.content = JsonHelper.ScreenshotJson.toJson(task);
                            tempMessage.date = task.startTime;
                            tempMessage.status = MessageManager.MessageStatus.READ;
                            tempMessage.type = MessageManager.MessageType.TRIGGER_SCREENSHOT;

                            AppState.getInstance().scanController.updateMessage(String.valueOf(deviceId), tempMessage, true);
                        }
                    } else if (tsMessage.getScreenShot().getType() == TsPayload.ScreenShot.Type.TS_UPLOAD_IMAGE) {
                        // An upload ends the request: the screen_shot monitor stops, and the
                        // pending task is fetched and cleared as for a rejection.
                        AppState.getInstance().scanController.stopMonitor(String.valueOf(deviceId), "screen_shot");
                        ScreenshotTask task = (ScreenshotTask) AppState.getInstance().connectionController.getTaskResult(ActionController.ActionType.SCREENSHOT, device);
                        AppState.getInstance().connectionController.clearResult(ActionController.ActionType.SCREENSHOT, device);
                        if (task != null) {
                            MessageManager.DeviceMessage tempMessage = new MessageManager.DeviceMessage();
                            task.taskType = BaseTaskFunc.TaskType.FINISH_TASK;
                            tempMessage.content = JsonHelper.ScreenshotJson.toJson(task);
                            tempMessage.date = task.startTime;
                            tempMessage.status = MessageManager.MessageStatus.READ;
                            tempMessage.type = MessageManager.MessageType.TRIGGER_SCREENSHOT;

                            AppState.getInstance().scanController.updateMessage(String.valueOf(deviceId), tempMessage, true);
                        } else {
                            // With no pending task the image is kept only when the device reports
                            // an active shot; a zero value means the phone cancelled, as the
                            // warning says, and the image is dropped before any thumbnail or
                            // notification.
                            if (tsMessage.getScreenShot().getTsActiveShot() == 0) {
                                Logger.warn("Connect.Receiver", "drop the screenshot since phone has cancelled the request");
                                continue;
                            }
                        }

                        // Every kept upload gets a thumbnail message: a finished cover task whose
                        // label is the image URL path, stored as an unread THUMBNAIL_MSG.
                        Common.Image image = tsMessage.getScreenShot().getImage();
                        ScreenshotTask coverTask = new ScreenshotTask(BaseTaskFunc.TaskType.FINISH_TASK);
                        // The cover task and the message both take the first payload's timestamp,
                        // so every image in one reply shares the same date.
                        coverTask.startTime = payloadContext.getTsPayloads(0).getTimeStamp();
                        coverTask.label = image.getUrlPath();// thumbnail image

                        MessageManager.DeviceMessage sampleMessage = new MessageManager.DeviceMessage();
                        sampleMessage.date = payloadContext.getTsPayloads(0).getTimeStamp();
                        sampleMessage.status = MessageManager.MessageStatus.UNREAD;
                        sampleMessage.type = MessageManager.MessageType.THUMBNAIL_MSG;
                        sampleMessage.content = JsonHelper.ScreenshotJson.toJson(coverTask);

                        AppState.getInstance().scanController.addMessage(String.valueOf(deviceId), sampleMessage, true);

                        // push notification
                        if (tsMessage.getScreenShot().getTsActiveShot() != 0) {
                            AppState.getInstance().pushController.trackEvent(this.context, "Notification", "Screenshot");
                            NotificationCompat.Builder mBuilder = buildScreenShotNotification();
                            // The throttle key is the class name, so every ScreenShotReceiver
                            // shares it whatever the device. A notification goes out only when
                            // more than 5000 ms have passed: last at 10,000 ms and now at 13,000
                            // ms gives 3,000, skipped; now at 16,000 ms gives 6,000, posted.
                            long lastTime = MessageManager.getLastTime(getClass().getName());
                            if ((mBuilder != null) && (System.currentTimeMillis() - lastTime)> 5000) {
                                mBuilder.setContentIntent(MessageManager.createPendingIntent(context, String.valueOf(deviceId)));
                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                // Id 0 is reused for every screenshot notification, so a new one
                                // replaces a previous one still shown.
                                notificationManager.notify(0, mBuilder.build());
                                // The time is recorded only when a notification is actually
                                // posted, so skipped ones do not extend the quiet period.
                                MessageManager.setLastTime(getClass().getName(), System.currentTimeMillis());
                            }
                        }
                    }
                }
            }
        } else {
            // Other reply types become a failure naming the type and are logged.
            result.code = 0;
            result.message = "Get error type: " + payloadContext.getType();
            Logger.error("Connect.Receiver", "ScreenShotReceiver(), " + result.message);
        }
        return result;
    }

    /**
     * Builds the auto-cancelling notification with the default sound that parseResponse posts; the
     * title is the screenshot text, then " - " and the device name.
     */
    private NotificationCompat.Builder buildScreenShotNotification() {
        StringBuilder notificationTitle = new StringBuilder();
        notificationTitle.append(context.getString(R.string.screenshot_event) + " - ");
        if (device != null) {
            notificationTitle.append(device.getName());
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // create a notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notifi_ic_screen_shot)
                .setLargeIcon(UiUtils.getLargeIcon(context))
                .setContentTitle(notificationTitle.toString())
                .setAutoCancel(true)
                .setSound(defaultSoundUri);
        mBuilder.setColor(0xFF24B7E8);
        return mBuilder;
    }

    @Override
    public NotificationCompat.Builder buildNotification(Notification.Event event) {
        return null;
    }
}
