/*
 * Base for receivers that answer a push event by querying a device's payloads since the last one
 * seen and then parsing the reply. buildMessage resolves the device from the event, builds a query
 * of the subclass's queryType that starts after the stored per-device timestamp, and records the
 * event time. parseResponse and buildNotification are left to subclasses and read the device
 * fields that buildMessage sets, so buildMessage or setDeviceId must run first. Timestamps live in
 * a map guarded by its own lock, and all instances share one single-thread executor.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import qh.connect.adm.Adm;
import qh.connect.notification.Notification;

public abstract class ReceiverBase {

    public static enum PageType {
        DEVICE_PAGE, MESSAGE_PAGE
    }

    /**
     * Static and shared, so tasks from every receiver run one at a time in the order they were
     * submitted.
     */
    protected static Executor executor = Executors.newSingleThreadExecutor();

    protected Context context = null;
    protected DeviceInfo device = null;
    protected long deviceId = -1;
    protected String queryType = "base";
    protected final String logTag = "Connect.Receiver";
    /**
     * Every receiver defaults to MESSAGE_PAGE unless a subclass changes it.
     */
    protected PageType pageType = PageType.MESSAGE_PAGE;

    private long defaultTimestamp = 0;
    /**
     * Last queried timestamp per device id; every access synchronizes on this map.
     */
    private Map<Long, Long> timestamps = new HashMap<Long, Long>();

    public ReceiverBase(Context context, long defaultTimestamp) {
        this.context = context;
        this.defaultTimestamp = defaultTimestamp;
    }

    public final void removeTimestamp(long deviceId) {
        synchronized (timestamps) {
            if (timestamps.containsKey(deviceId)) {
                timestamps.remove(deviceId);
            }
        }
    }

    /**
     * Falls back to defaultTimestamp for devices that were never recorded or have been removed.
     */
    public final long getTimestamp(long deviceId) {
        synchronized (timestamps) {
            return timestamps.containsKey(deviceId) ? timestamps.get(deviceId) : defaultTimestamp;
        }
    }

    /**
     * The value only moves forward: with 100 stored, putting 90 is ignored and putting 120
     * replaces it.
     */
    public final void putTimestamp(long deviceId, long timestamp) {
        synchronized (timestamps) {
            if (timestamps.containsKey(deviceId)) {
                if (timestamps.get(deviceId) < timestamp) {
                    timestamps.put(deviceId, timestamp);
                }
            } else {
                timestamps.put(deviceId, timestamp);
            }
        }
    }

    public final void setDeviceId(long deviceId) {
        this.deviceId = deviceId;

        this.device = AppState.getInstance().deviceManager.getDevice(String.valueOf(this.deviceId));
    }

    public final void execute(Runnable runner) {
        executor.execute(runner);
    }

    public Adm.ClientMessage buildMessage(Notification.Event event) {
        Adm.ClientMessage clientMsg = null;

        // Returns null when there is no controller or token, or when the device is unknown; in the
        // last case deviceId is still overwritten.
        if (AppState.getInstance().mainController != null && AppState.getInstance().mainController.getToken() != null) {
            this.deviceId = event.getTsPayloadCtx().getTsDeviceId();
            this.device = AppState.getInstance().deviceManager.getDevice(String.valueOf(deviceId));

            if (device != null) {
                long startTime = getTimestamp(deviceId);
                // With nothing stored and a default of 0, an event at 500 gives a start of 499, so
                // the query begins at 500 and includes the event's own time; the next event at 700
                // then queries from 501.
                if (startTime == 0) {
                    startTime = event.getTimeStamp() - 1;
                }
                Logger.d("Connect.Receiver", "Start time: " + startTime);
                clientMsg = ProtobufHelper.buildQueryPayloadRequest(AppState.getInstance().mainController.getToken(), startTime + 1, queryType,
                    deviceId, 100);

                // Recorded before any reply arrives, so a later reply can only push it further
                // ahead.
                putTimestamp(deviceId, event.getTimeStamp());
            }
        }

        return clientMsg;
    }

    public final long getDeviceId() {
        return this.deviceId;
    }

    public final PageType getPageType() {
        return this.pageType;
    }

    /**
     * The default request step reports success without doing any work; subclasses can override it
     * to start work.
     */
    public ResponseCallback.Result buildRequest() {
        ResponseCallback.Result result = new ResponseCallback.Result();
        result.code = 1;
        return result;
    }

    /**
     * Stores an unread message of the given type for this receiver's device, dated when its
     * payload was recorded.
     */
    protected void addUnreadMessage(long date, MessageManager.MessageType type, String content) {
        MessageManager.DeviceMessage message = new MessageManager.DeviceMessage();
        message.date = date;
        message.status = MessageManager.MessageStatus.UNREAD;
        message.type = type;
        message.content = content;
        AppState.getInstance().scanController.addMessage(String.valueOf(deviceId), message, false);
    }

    public abstract ResponseCallback.Result parseResponse(Adm.ServerMessage response);

    public abstract NotificationCompat.Builder buildNotification(Notification.Event event);

}
