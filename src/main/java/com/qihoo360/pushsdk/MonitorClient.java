/*
 * Keeps this app sending heartbeats to the app chosen as primary. When this package is the
 * primary, the heartbeat goes in-process to the local server; otherwise it goes over a bound
 * remote service. setPrimaryApp tears down any current monitoring and starts again, either sending
 * a heartbeat at once or binding the primary's service and sending one three seconds later. Each
 * heartbeat message on the handler sends a heartbeat and re-arms an hourly alarm, whose broadcast
 * posts the next message. This cycle repeats until stopMonitoring cancels the handler messages,
 * the receiver, the alarm and the binding. Messages, acks and registration changes come back
 * through the callback sent with every heartbeat.
 */
package com.qihoo360.pushsdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qihoo360.pushsdk.network.message.MessageData;
import com.qihoo360.pushsdk.support.AlarmScheduler;
import com.qihoo360.pushsdk.support.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Keeps this app registered with the primary push app by sending heartbeats
 * to it.
 */
public class MonitorClient {
    private final ServerConnection serverConnection = new ServerConnection();
    /**
     * The handler gets only a weak reference, so a queued message does not keep this client
     * reachable.
     */
    private final HeartbeatHandler heartbeatHandler = new HeartbeatHandler(new WeakReference<MonitorClient>(this));
    /**
     * Sent with every heartbeat. The primary calls it to deliver messages, acks and registration
     * changes to this app.
     */
    private final MessageCallback clientCallback = new MessageCallback();

    private final Context context;
    private final WeakReference<QPushService> serviceRef;
    private final MonitorServer server;
    private final String packageName;
    private final String appId;
    private PendingIntent heartbeatAlarm;
    private String registerId;

    /**
     * Set by stopMonitoring and cleared when monitoring starts. sendHeartBeat and the unregistered
     * callback both check it.
     */
    private boolean stopped;
    private String primaryApp;
    private PrimaryAppObserver listener;
    private PushRemoteService remoteService;
    private boolean serviceBound;

    private boolean receiverRegistered;

    private BroadcastReceiver heartbeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("MonitorClient", "onReceive, intent=" + intent);
            if ("com.qihoo360.pushsdk.MonitorClient.ACTION_LOCAL_HEARTBEAT_ALARM".equals(intent.getAction())) {
                // Turns the alarm broadcast into a handler message, so heartbeats are always sent
                // on the handler's looper.
                heartbeatHandler.sendEmptyMessage(500520);
            }
        }
    };

    public MonitorClient(QPushService service, Context context, MonitorServer server, String appId, String registerId) {
        serviceRef = new WeakReference<QPushService>(service);
        this.context = context;
        this.server = server;
        this.appId = appId;
        this.registerId = registerId;
        this.packageName = context.getPackageName();
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code and
        // action, so the alarm calls below all refer to this instance.
        this.heartbeatAlarm = PendingIntent.getBroadcast(context, 0x01f5,
                new Intent("com.qihoo360.pushsdk.MonitorClient.ACTION_LOCAL_HEARTBEAT_ALARM"), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Sets listener.
     */
    public void setListener(PrimaryAppObserver listener) {
        this.listener = listener;
    }

    /**
     * Sets primary app and starts.
     */
    public void setPrimaryApp(String app) {
        // Empty names are ignored, which leaves the current primary and monitoring as they are.
        // Any other name, even the current one, causes a full stop and restart.
        if (!TextUtils.isEmpty(app)) {
            stopMonitoring();
            primaryApp = app;
            startMonitoring();
        }
    }

    private void startMonitoring() {
        // When this package is the primary, no binding is needed and the first heartbeat goes out
        // immediately.
        if (packageName.equals(primaryApp)) {
            triggerHeartbeat();
        } else {
            bindPrimaryService();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qihoo360.pushsdk.MonitorClient.ACTION_LOCAL_HEARTBEAT_ALARM");
        // The flag stops a restart from registering the receiver a second time.
        if (!receiverRegistered) {
            context.registerReceiver(heartbeatReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void triggerHeartbeat() {
        heartbeatHandler.sendEmptyMessage(500520);
        stopped = false;
    }

    private void bindPrimaryService() {
        Intent intent = new Intent("com.qihoo360.kidwatch.persistentconn.ACTION_BIND_SERVICE");
        intent.setPackage(primaryApp);
        context.bindService(intent, serverConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
        // The first heartbeat waits three seconds so the binder can arrive. If remoteService is
        // still null then, sendHeartBeat binds again.
        heartbeatHandler.sendEmptyMessageDelayed(500520, TimeUnit.SECONDS.toMillis(3));
        stopped = false;
    }

    void stopMonitoring() {
        // Setting stopped first makes any heartbeat that still runs return early.
        stopped = true;
        heartbeatHandler.removeMessages(500520);

        if (receiverRegistered) {
            context.unregisterReceiver(heartbeatReceiver);
            receiverRegistered = false;
        }

        cancelHeartbeatAlarm();

        if (serviceBound) {
            context.unbindService(serverConnection);
            serviceBound = false;
        }
        // Cleared so later heartbeats cannot use the old binder.
        remoteService = null;
    }

    private void sendHeartBeat() {
        if (stopped) {
            logWarning("sendHeartBeatMessage stopped");
            return;
        }
        if (TextUtils.isEmpty(primaryApp)) {
            logWarning("sendHeartBeatMessage mPrimaryApp empty");
            return;
        }
        logInfo("sendHeartBeatMessage app=" + packageName + ", primaryApp=" + primaryApp);
        // Routing has three cases: the local server when this app is primary, the remote binder
        // when one is connected, and otherwise a new bind, which also queues a retry after three
        // seconds.
        if (packageName.equals(primaryApp)) {
            server.handleAppHeartBeat(clientCallback, packageName, appId, registerId);
        } else if (remoteService != null) {
            try {
                remoteService.handleAppHeartBeat(clientCallback, packageName, appId, registerId);
            } catch (RemoteException e) {
                logError("send heart beat exception", e);
            }
        } else {
            bindPrimaryService();
        }
    }

    private void scheduleHeartbeatAlarm() {
        // Cancelling first leaves at most one alarm pending. The alarm uses ELAPSED_REALTIME,
        // which does not wake the device, so the broadcast can arrive late while the device
        // sleeps.
        cancelHeartbeatAlarm();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long interval = 3600000L;
        long triggerAt = SystemClock.elapsedRealtime() + interval;
        AlarmScheduler.schedule(am, AlarmManager.ELAPSED_REALTIME, triggerAt, heartbeatAlarm);
    }

    private void cancelHeartbeatAlarm() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(heartbeatAlarm);
    }

    private void logInfo(String msg) {
        Logger.info("MonitorClient", "[" + packageName + ", " + appId + ", " + registerId + "] " + msg);
    }

    private void logWarning(String msg) {
        Logger.warning("MonitorClient", "[" + packageName + ", " + appId + ", " + registerId + "] " + msg);
    }

    private void logError(String msg, Exception e) {
        Logger.error("MonitorClient", "[" + packageName + ", " + appId + ", " + registerId + "] " + msg, e);
    }

    /**
     * Listens to the primary app changes.
     */
    public interface PrimaryAppObserver {
        void onPrimaryAppChanged(String nodeName);
    }

    /**
     * Connection to a server node.
     */
    private class ServerConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logInfo("ServerNodeConnection onServiceConnected, name=" + name);
            remoteService = PushRemoteService.PushRemoteStub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logInfo("ServerNodeConnection onServiceDisconnected, name=" + name);
            // When the primary's service disconnects, the binder is cleared and the listener is
            // told, with the old primary name.
            remoteService = null;
            if (listener != null) {
                listener.onPrimaryAppChanged(primaryApp);
            }
        }
    }

    private static class HeartbeatHandler extends Handler {
        private final WeakReference<MonitorClient> monitorClient;

        public HeartbeatHandler(WeakReference<MonitorClient> monitorClient) {
            this.monitorClient = monitorClient;
        }

        @Override
        public void handleMessage(Message message) {
            MonitorClient node = this.monitorClient.get();
            // If the client has been collected, the message is dropped.
            if (node == null) {
                return;
            }
            switch (message.what) {
            case 500520:
                node.logInfo("receive MSG_APP_HEART_BEAT");
                // Removes duplicates queued meanwhile, so each message triggers one heartbeat.
                // Every run re-arms the hourly alarm.
                removeMessages(500520);
                node.sendHeartBeat();
                node.scheduleHeartbeatAlarm();
                break;
            }
        }
    }

    /**
     * Callback of client application process.
     */
    private class MessageCallback extends ClientCallback.ClientCallbackStub {
        @Override
        public void onMessage(MessageData data) {
            logInfo("onMessage");
            // Each delivered message is first reported to the primary's forwardMessage, which the
            // primary treats as the ack that clears its pending copy. The message is then handed
            // to this app's service.
            if (packageName.equals(primaryApp)) {
                server.forwardMessage(data);
            } else if (remoteService != null) {
                try {
                    remoteService.forwardMessage(data);
                } catch (RemoteException e) {
                    logError("onMessageAck exception", e);
                }
            }
            QPushService service = serviceRef.get();
            if (service != null) {
                service.onMessage(data);
            }
        }

        @Override
        public void onReceiveAck(String ack) {
            logInfo("onReceiveAck, ack=" + ack);
            QPushService service = serviceRef.get();
            if (service != null) {
                service.onReceiveAck(ack);
            }
        }

        @Override
        public void onRegistrationStateChanged(boolean isRegistered) {
            logInfo("onRegistrationStateChanged, isRegistered=" + isRegistered + ", stopped=" + stopped);
            // Only a change to unregistered triggers anything: unless stopped, monitoring restarts
            // so heartbeats resume. Becoming registered needs no action.
            if (!isRegistered) {
                if (!stopped) {
                    startMonitoring();
                }
            }

        }

    }
}
