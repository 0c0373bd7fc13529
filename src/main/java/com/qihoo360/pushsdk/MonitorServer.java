/*
 * Owns the push connection and the MessageHandler that tracks apps, and exposes them to other apps
 * through a binder. startConnection creates, configures and starts a ConnectManager only when none
 * exists, and stopConnection stops and discards it, so the two calls can alternate. The binder's
 * methods first check the service and do nothing, or return -1 or false, when the service is gone
 * or push is disabled. Callers in this process, such as MonitorClient, call the public methods
 * directly without that check. Connection state changes are passed on to the service.
 */
package com.qihoo360.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import com.qihoo360.pushsdk.network.ConnectManager;
import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.message.MessageData;
import com.qihoo360.pushsdk.support.Logger;

import java.lang.ref.WeakReference;

/**
 * Server side of the push module. It owns the connection to the push server
 * and serves the apps bound to it.
 */
public class MonitorServer {
    private final ServerBinder binder = new ServerBinder();

    private final Context context;
    /**
     * Shared with the ConnectManager built in startConnection, so server traffic and binder calls
     * work on the same app table.
     */
    private final MessageHandler messageHandler;
    private final WeakReference<QPushService> serviceRef;

    /**
     * Null while stopped. Only the two synchronized methods below write it.
     */
    private ConnectManager connection;
    private String serverAddress;
    private int serverPort;
    private long connectTimeout;
    private long retryInterval;

    private long keepAliveInterval;
    private long reconnectInterval;

    public MonitorServer(QPushService service, Context context) {
        this.context = context;
        this.messageHandler = new MessageHandler(service);
        this.serviceRef = new WeakReference<QPushService>(service);
    }

    /**
     * Starts the connection manager.
     */
    public synchronized void startConnection() {
        if (connection == null) {
            connection = new ConnectManager(context, this, messageHandler);
            // Settings are applied before start, so the first connection attempt already uses
            // them.
            connection.updateHeartbeat(keepAliveInterval, reconnectInterval);
            connection.setTestServer(serverAddress, serverPort, connectTimeout, retryInterval);
            connection.start();
        }
    }

    /**
     * Stops the connection manager; startConnection starts a new one.
     */
    public synchronized void stopConnection() {
        if (connection != null) {
            connection.stop();
            connection = null;
        }
    }

    /**
     * Handles a message acknowledgement forwarded from a client.
     */
    public void forwardMessage(MessageData message) {
        // A message sent back by a client counts as that client's acknowledgement and clears its
        // pending copy.
        messageHandler.handleMessageAck(message);
    }

    /**
     * Handles heart beat and registers application.
     */
    public void handleAppHeartBeat(ClientCallback callback, String pkgName, String appId, String registerId) {
        messageHandler.handleAppHeartBeat(callback, pkgName, appId, registerId);
    }

    /**
     * Checks if an application has registered.
     */
    public boolean isAppRegistered(String appId) {
        return messageHandler.isAppRegistered(appId);
    }

    public Binder getBinder(Intent intent) {
        // The intent is not inspected; every caller receives the same binder.
        return binder;
    }

    public void onConnectionStatusChanged(ConnectSession.ConnectState state, int errorCode) {
        Logger.info("MonitorServer", "onConnectionStatusChanged, status="+state+", reason="+errorCode);
        QPushService service = this.serviceRef.get();
        if (service != null) {
            // Forwarded only while the service is still reachable; otherwise the change is just
            // logged.
            service.onConnectionStatusChanged(state, errorCode);
        }
    }


    /**
     * Binder of the server.
     */
    private class ServerBinder extends PushRemoteService.PushRemoteStub {
        @Override
        public void forwardMessage(MessageData data) {
            QPushService service = serviceRef.get();
            // Binder calls come from other apps, so each one is refused while push is disabled.
            if (service == null || !service.isPushEnabled()) {
                return;
            }
            MonitorServer.this.forwardMessage(data);
        }

        @Override
        public int sendMessage(MessageData data, boolean isSync, int retryTimes, long interval, SendMessageCallback cb) {
            QPushService service = serviceRef.get();
            if (service == null || !service.isPushEnabled()) {
                return -1;
            }
            return -1;
        }

        @Override
        public void handleAppHeartBeat(ClientCallback callback, String pkgName, String appId, String registerId) {
            QPushService service = serviceRef.get();
            if (service == null || !service.isPushEnabled()) {
                return;
            }
            MonitorServer.this.handleAppHeartBeat(callback, pkgName, appId, registerId);
        }

        @Override
        public boolean isAppRegistered(String appId) {
            QPushService service = serviceRef.get();
            if (service == null || !service.isPushEnabled()) {
                return false;
            }
            // Reports false both for apps the server has not confirmed and whenever push is
            // disabled.
            return MonitorServer.this.isAppRegistered(appId);
        }
    }

}
