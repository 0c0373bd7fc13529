package com.qihoo360.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.text.TextUtils;

import com.qihoo360.pushsdk.support.Logger;

/**
 * The central controller of the push module. It determines whether to run a
 * server node or not. It manages connections to other apps and remote server.
 */
public class QPushManager {

    /**
     * The context.
     */
    private final Context context;

    /**
     * The server side of the push module.
     */
    private final MonitorServer server;

    /**
     * The client that sends heartbeats to the primary app.
     */
    private final MonitorClient client;

    /**
     * The watcher listens to calling changes to the primary node.
     */
    private ServerNodeElectionHandler appWatcher;

    /**
     * Observes the primary app changes.
     */
    private final PrimaryAppChangeListener primaryAppListener = new PrimaryAppChangeListener();

    /**
     * Observes the client's connection to the primary app.
     */
    private final ClientStateListener clientListener = new ClientStateListener();

    private final String packageName;

    public QPushManager(Context context, MonitorServer server, MonitorClient client, ServerNodeElectionHandler appWatcher) {
        this.context = context;
        this.packageName = this.context.getPackageName();
        this.server = server;
        this.client = client;
        this.appWatcher = appWatcher;
        if (this.appWatcher != null) {
            this.appWatcher.setListener(primaryAppListener);
        }
        this.client.setListener(clientListener);
        startServer();
        startClient(packageName);
    }

    /**
     * Called at the termination of a service.
     */
    public void stop() {
        Logger.info("QPushManager", "stop");
        client.stopMonitoring();
        server.stopConnection();
        if (appWatcher != null) {
            appWatcher.stop();
        }
    }

    public Binder getBinder(Intent intent) {
        Logger.info("QPushManager", "onBind, intent=" + intent);
        if (intent.getAction().equals("com.qihoo360.kidwatch.persistentconn.ACTION_BIND_SERVICE")) {
            return server.getBinder(intent);
        } else {
            return null;
        }
    }

    private void startClient(String app) {
        Logger.info("QPushManager", "startClient primary:"+app);
        client.setPrimaryApp(app);
    }

    private void startServer() {
        Logger.info("QPushManager", "startServer");
        server.startConnection();
    }

    /**
     * Listens to the primary server changes.
     */
    private class PrimaryAppChangeListener implements ServerNodeElectionHandler.PrimaryAppListener {
        @Override
        public void onPrimaryAppChanged(String app) {
            Logger.info("QPushManager", "onPrimaryAppChange appName : "+app);
            if (TextUtils.isEmpty(app)) {
                // start a new service node
                startServer();
                startClient(packageName);
                if (appWatcher != null) {
                    appWatcher.stop();
                    appWatcher = null;
                }
            } else {
                // connect to the remote node
                if (app.equals(packageName)) {
                    startServer();
                    startClient(packageName);
                } else {
                    startClient(app);
                }
            }
        }
    }
    /**
     * Watcher of the server node changes.
     */
    private class ClientStateListener implements MonitorClient.PrimaryAppObserver {
        @Override
        public void onPrimaryAppChanged(String appName) {
            if (appWatcher != null) {
                appWatcher.start();
            }
        }
    }

}
