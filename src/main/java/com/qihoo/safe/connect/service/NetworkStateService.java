package com.qihoo.safe.connect.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Message;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.util.Logger;

/**
 * Watches connectivity while the app runs. AppState.initialized holds whether the network is up
 * (the screens show their connection-error banner and refuse server actions while it is false);
 * on each change the screens are told, and when the network returns the device list is synced
 * again for a signed-in user. The push SDK watches the network on its own.
 */
public class NetworkStateService extends Service {
    private static final String TAG = "Connect.NetworkStateService";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppState.getInstance().initialized = isConnected();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void update() {
        AppState state = AppState.getInstance();
        boolean connected = isConnected();
        if (connected == state.initialized) {
            return;
        }
        Logger.info(TAG, "network connected: " + connected);
        state.initialized = connected;

        if (state.deviceManager != null) {
            // Message 10 moves the connection-error banner of an open message screen.
            for (DeviceInfo device : state.deviceManager.getAllDevices()) {
                state.deviceManager.dispatchMessage(device.getUid(), 10, null);
            }
            if (connected && state.mainController != null && state.mainController.getUserToken() != null) {
                state.deviceManager.loadDevicesAsync(true, null);
            }
        }
        if (state.uiHandler != null) {
            Message msg = state.uiHandler.obtainMessage(24582);
            state.uiHandler.sendMessage(msg);
        }
    }
}
