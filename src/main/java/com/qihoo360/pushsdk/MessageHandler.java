/*
 * Tracks apps that send heartbeats, keyed by app id, and relays push traffic between the server
 * connection and each app's callback. Heartbeats create or refresh entries. bindApps asks the
 * connection to bind each entry not yet registered, and the server's registered and unregistered
 * replies flip the registered flag and fire notifyRegistrationChanged. Incoming messages are
 * filtered for duplicate ids, queued as pending and delivered to the app's callback; an ack with
 * the same app id and message id removes a pending entry. The apps map and the pending list are
 * each guarded by locking on the collection itself, and the connection must be set before any bind
 * or unbind can happen.
 */
package com.qihoo360.pushsdk;

import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.message.MessageData;
import com.qihoo360.pushsdk.support.AppEntry;
import com.qihoo360.pushsdk.support.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles message exchange with server and applications.
 */
public class MessageHandler {
    private static final AtomicInteger messageIdCounter = new AtomicInteger();

    /**
     * Entries stay here until a heartbeat timeout removes them. Server replies only change their
     * registered flag.
     */
    private final HashMap<String, AppEntry> apps = new HashMap<String, AppEntry>();
    /**
     * Holds the last 30 received message ids, oldest first. Only isDuplicateMessage reads or
     * writes it.
     */
    private final LinkedList<Integer> recentMessageIds = new LinkedList<Integer>();
    /**
     * Holds messages handed to apps but not yet acknowledged. Every access locks on this list.
     */
    private final LinkedList<PendingMessage> pendingMessages = new LinkedList<PendingMessage>();
    /**
     * Held weakly: once the service is gone, notifyRegistrationChanged returns without telling
     * anyone.
     */
    private final WeakReference<QPushService> service;
    /**
     * Stays null until setConnection runs. Bind, unbind and timeout checks return early while it
     * is null or its session is gone.
     */
    private WeakReference<ConnectSession> connection;

    public MessageHandler(QPushService service) {
        this.service = new WeakReference<QPushService>(service);
    }

    /**
     * Only replaces the session used by later calls. Apps bound on the old session are not bound
     * again here.
     */
    public void setConnection(ConnectSession connection) {
        Logger.info("MessageHandler", "updateConnectionSession");
        this.connection = new WeakReference<ConnectSession>(connection);
    }

    /**
     * Checks if a client has registered.
     */
    public boolean isAppRegistered(String appId) {
        // Returns false both for unknown ids and for known apps the server has not yet confirmed.
        AppEntry entry = apps.get(appId);
        return entry != null && entry.registered;
    }

    /**
     * Handles un-registration request from the server.
     */
    public void handleUnregisteredAll(int reason) {
        Logger.info("MessageHandler", "handleUnregistered all, reason=" + reason);
        // Clears the flag on each registered app and passes the server's reason to each one.
        // Entries stay in the map, so the next bindApps call will request binding for them again.
        synchronized (apps) {
            for (AppEntry entry : apps.values()) {
                if (entry != null && entry.registered) {
                    entry.registered = false;
                    notifyRegistrationChanged(entry, reason);
                }
            }
        }
    }

    /**
     * Handles un-registration request from the server.
     */
    public void handleUnregistered(String appId) {
        Logger.info("MessageHandler", "handleUnregistered getAppId:" + appId);
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        AppEntry entry = apps.get(appId);
        // Only a change from registered to unregistered notifies, with reason 0. A repeated reply
        // for the same app produces no second callback.
        if (entry != null && entry.registered) {
            entry.registered = false;
            notifyRegistrationChanged(entry, 0);
        }
    }

    /**
     * Handles registration success from the server.
     */
    public void handleRegistered(String appId) {
        Logger.info("MessageHandler", "handleRegistered getAppId:" + appId);
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        AppEntry entry = apps.get(appId);
        // Mirrors handleUnregistered: only an unregistered entry is flipped and notified. Unknown
        // app ids are ignored, so an app must have sent a heartbeat first.
        if (entry != null && !entry.registered) {
            entry.registered = true;
            notifyRegistrationChanged(entry, 0);
        }
    }

    /**
     * Handles the acknowledgement of a pending message.
     */
    public void handleMessageAck(MessageData data) {
        Logger.info("MessageHandler", "handleMessageAck");
        if (data == null) {
            return;
        }
        synchronized (pendingMessages) {
            Iterator<PendingMessage> ittr = pendingMessages.iterator();
            while (ittr.hasNext()) {
                PendingMessage message = ittr.next();
                // Every pending entry whose app id and message id both match is removed. The same
                // message id queued for a different app stays pending.
                if (message != null && message.message != null
                        && message.message.appId.equals(data.appId)
                        && message.message.messageId == data.messageId) {
                    ittr.remove();
                }
            }
        }
    }

    /**
     * Handles app's heart beat.
     */
    public void handleAppHeartBeat(ClientCallback callback, String packageName, String appId, String registerId) {
            // A heartbeat without an app id is dropped before any state changes.
            if (TextUtils.isEmpty(appId)) {
                Logger.warning("MessageHandler", "handleAppHeartBeat but invalid getAppId, pkgName:" + packageName + ", getAppId=" + appId + ", getRegisterId="+registerId);
                return;
            }
            // Uses elapsed realtime, so the timeout arithmetic in checkHeartbeatTimeouts is not
            // affected by wall-clock changes.
            long now = SystemClock.elapsedRealtime();
            Logger.info("MessageHandler", "handleAppHeartBeat pkgName:" + packageName + ", getAppId=" + appId + ", getRegisterId="+registerId+ ", time="+ now);
            synchronized (apps) {
                AppEntry entry = apps.get(appId);
                // A first heartbeat creates an unregistered entry and calls bindApps at once. That
                // call takes the apps lock this thread already holds, which Java allows because
                // monitors are reentrant.
                if (entry == null) {
                    entry = new AppEntry();
                    entry.callback = callback;
                    entry.packageName = packageName;
                    entry.appId = appId;
                    entry.registerId = registerId;
                    entry.lastHeartbeatTime = now;
                    apps.put(appId, entry);
                    bindApps();
                } else {
                    // Later heartbeats refresh the fields and timestamp. Replacing the callback
                    // sends future messages to the binder the app most recently supplied.
                    entry.callback = callback;
                    entry.packageName = packageName;
                    entry.appId = appId;
                    entry.registerId = registerId;
                    entry.lastHeartbeatTime = now;
                }
            }
    }

    /**
     * Handles a message to be delivered to an app.
     */
    public void handleProxyMessage(MessageData data) {
        Logger.info("MessageHandler", "handleProxyMessage");
        if (data == null) {
            return;
        }
        String appId = data.appId;
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        // Ids seen among the last 30 are dropped before queuing, so a redelivered message is
        // neither stored twice nor shown to the app again.
        if (isDuplicateMessage(data.messageId)) {
            return;
        }
        // store the message and wait for app's acknowledge
        synchronized (pendingMessages) {
            // Queued before the callback runs. If the app is unknown, has no callback or the call
            // fails, dispatchPendingMessages retries on the next health check.
            PendingMessage message = new PendingMessage();
            message.message = data;
            message.receivedTime = SystemClock.elapsedRealtime();
            pendingMessages.add(message);
        }
        // trigger callback
        synchronized (apps) {
            AppEntry entry = apps.get(appId);
            if (entry != null && entry.callback != null) {
                try {
                    // A RemoteException is logged and swallowed; the message remains in the
                    // pending list.
                    entry.callback.onMessage(data);
                } catch (RemoteException e) {
                    Logger.error("MessageHandler", "handleProxyMessage exception", e);
                }
            }
        }
    }

    /**
     * Handles data message ack.
     */
    public void handleDataMessageAck(String ack) {
        synchronized (apps) {
            // The same ack string goes to every app that has a callback, whether registered or
            // not.
            for (AppEntry entry : apps.values()) {
                if (entry.callback != null) {
                    try {
                        entry.callback.onReceiveAck(ack);
                    } catch (RemoteException e) {
                        Logger.error("MessageHandler", "handleDataMessageAck exception", e);
                    }
                }
            }
        }
    }

    /**
     * Checks the health of the app nodes.
     */
    public void checkNodesHealth() {
        Logger.info("MessageHandler", "start to check nodes health");
        // The order matters. Timed-out apps are removed first, so bindApps does not bind them
        // again. Pending messages are then redelivered only to the apps that remain.
        checkHeartbeatTimeouts();
        bindApps();
        dispatchPendingMessages();
    }

    /**
     * Checks the heart beat time outs of clients.
     */
    public void checkHeartbeatTimeouts() {
        if (connection == null) {
            return;
        }
        ConnectSession connection = this.connection.get();
        if (connection == null) {
            return;
        }
        synchronized (apps) {
            long now = SystemClock.elapsedRealtime();
            Iterator<Map.Entry<String, AppEntry>> ittr = apps.entrySet().iterator();
            while (ittr.hasNext()) {
                Map.Entry<String, AppEntry> entry = ittr.next();
                AppEntry app = entry.getValue();
                if (app != null) {
                    // Allowed silence is one hour plus the session's heartbeat value plus 30
                    // seconds. For example, if getHeartbeat() returns 240000, the limit is 3600000
                    // + 240000 + 30000 = 3870000.
                    long timeout = 3600000L + connection.getHeartbeat() + 30000L;
                    // Because of abs, a last-heartbeat time later than now also counts once the
                    // gap exceeds the limit.
                    if (Math.abs(now - app.lastHeartbeatTime) > timeout) {
                        Logger.warning("MessageHandler", "app heartbeat timeout, unbind app=" + app.packageName
                                + ", now=" + now + ", last heartbeat=" + app.lastHeartbeatTime + ", timeout=" + timeout
                                + ", appId=" + app.appId + ", registerId=" + app.registerId);

                        // Unbinds on the server, marks the app unregistered and removes it through
                        // the iterator, which avoids a ConcurrentModificationException on the
                        // entry set. The app is then told with reason 1.
                        connection.unbindApp(app.appId, app.registerId);
                        app.registered = false;
                        ittr.remove();
                        notifyRegistrationChanged(app, 1);
                    }
                }
            }
        }
    }

    /**
     * Binds all unbound apps to the server.
     */
    public void bindApps() {
        if (connection == null) {
            return;
        }
        ConnectSession connection = this.connection.get();
        if (connection == null) {
            return;
        }
        synchronized (apps) {
            for (Map.Entry<String, AppEntry> entry : apps.entrySet()) {
                AppEntry app = entry.getValue();
                // Requests binding for every app whose flag is still false, including apps waiting
                // for the server's reply, until handleRegistered sets the flag.
                if (app != null && !app.registered) {
                    Logger.info("MessageHandler", "bind app:" + app.packageName + " appId:" + app.appId + " registerId:" + app.registerId);
                    connection.bindApp(app.appId, app.registerId);
                }
            }
        }
    }

    /**
     * Re-binds registered apps.
     */
    public void rebindActiveApps() {
        if (connection == null) {
            return;
        }
        ConnectSession connection = this.connection.get();
        // Unlike bindApps, this also needs the session to report connected. It re-sends bind
        // requests only for apps the server has already confirmed.
        if (connection == null || !connection.isConnected()) {
            return;
        }
        synchronized (apps) {
            for (Map.Entry<String, AppEntry> entry : apps.entrySet()) {
                AppEntry app = entry.getValue();
                if (app != null && app.registered) {
                    Logger.info("MessageHandler", "updateServerHeartbeat, bind app:" + app.packageName + " appId:" + app.appId + " registerId:" + app.registerId);
                    connection.bindApp(app.appId, app.registerId);
                }
            }
        }
    }

    /**
     * Notifies registration state change.
     */
    private void notifyRegistrationChanged(AppEntry app, int reason) {
        // Reason codes reaching here are 0 for a server-confirmed change, 1 for a heartbeat
        // timeout, or the server's own code from handleUnregisteredAll.
        QPushService service = this.service.get();
        if (service == null) {
            return;
        }
        // The service hears the change, with its reason, only while push is enabled. The app's
        // callback receives just the new flag, whenever a callback is present.
        if (service.isPushEnabled()) {
            service.onRegistrationStateChanged(app.appId, app.registered, reason);
        }
        if (app.callback != null) {
            try {
                app.callback.onRegistrationStateChanged(app.registered);
            } catch (RemoteException e) {
                Logger.error("MessageHandler", "notify node registration state changed exception", e);
            }
        }
    }

    /**
     * Filters duplicate push messages.
     */
    private boolean isDuplicateMessage(int id) {
        for (Integer cached : recentMessageIds) {
            if (id == cached.intValue()) {
                return true;
            }
        }
        // When the window is full, the oldest id is evicted before the new one is appended. For
        // example, the 31st distinct id pushes out the first, which would then be accepted again.
        if (recentMessageIds.size() >= 30) {
            recentMessageIds.removeFirst();
        }
        recentMessageIds.addLast(id);
        return false;
    }

    /**
     * Re-distributes pending messages.
     */
    private void dispatchPendingMessages() {
        // Callbacks run on a snapshot, without holding the pending lock, so acks arriving
        // meanwhile can still remove entries. Each app lookup holds the map lock only briefly.
        LinkedList<PendingMessage> pending = new LinkedList<MessageHandler.PendingMessage>();
        synchronized (pendingMessages) {
            pending.addAll(pendingMessages);
        }
        // Each health check resends every pending message until it is acknowledged or expires.
        for (PendingMessage message : pending) {
            if (message != null && message.message != null) {
                String appId = message.message.appId;
                AppEntry app;
                synchronized (apps) {
                    app = apps.get(appId);
                }
                if (app != null && app.callback != null) {
                    try {
                        app.callback.onMessage(message.message);
                    } catch (RemoteException e) {
                        Logger.error("MessageHandler", "trigger callback exception", e);
                    }
                }
            }
        }
        // remove all pending messages which are 12 hours old
        long now = SystemClock.elapsedRealtime();
        synchronized (pendingMessages) {
            Iterator<PendingMessage> itter = pendingMessages.iterator();
            while (itter.hasNext()) {
                PendingMessage message = itter.next();
                // Age is measured from the receive time, not the last delivery, so retries stop
                // once 12 hours have passed since arrival, however many deliveries failed.
                if ((message != null && Math.abs(now - message.receivedTime) > TimeUnit.HOURS.toMillis(12))) {
                    itter.remove();
                }
            }
        }
    }

    /**
     * Pairs a message with its elapsed-realtime receive time, which is used only for the 12-hour
     * expiry.
     */
    private class PendingMessage {
        private MessageData message;
        private long receivedTime;
    }
}
