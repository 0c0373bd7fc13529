package com.qihoo360.pushsdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.message.MessageData;
import com.qihoo360.pushsdk.support.AlarmHelper;
import com.qihoo360.pushsdk.support.ByteUtils;
import com.qihoo360.pushsdk.support.DeviceIdProvider;
import com.qihoo360.pushsdk.support.DeviceInfo;
import com.qihoo360.pushsdk.support.Logger;

/**
 * Interfaces of the push service provided to applications.
 */
public class QPushService extends Service {

    /** PushManager. */
    private QPushManager manager;

    private MonitorServer server;

    private MonitorClient client;

    private ServerNodeElectionHandler watcher;

    /** The context of the service. */
    private Context context;

    private PushRemoteService.PushRemoteStub binder;

    private long alarmInterval;

    /**
     * Initializes the service.
     */
    public void initialize(Context context) {
        Logger.info("QPushService", "initial");
        this.context = context;

        if (server == null) {
           server = new MonitorServer(this, this.context);
        }

        if (client == null) {
            client = new MonitorClient(this, this.context, server, readAppId(), readDeviceId());
        }

        if (watcher == null) {
            watcher = new ServerNodeElectionHandler(this.context, getChannel());
        }

        if (manager == null) {
            manager = new QPushManager(this.context, server, client, watcher);
        }

        Intent intent = new Intent("com.qihoo360.kidwatch.persistentconn.ACTION_BIND_SERVICE");
        binder = (PushRemoteService.PushRemoteStub) manager.getBinder(intent);
        DeviceInfo.deviceId = readDeviceId();
        // schedule keep alive
        scheduleKeepAlive();
        Logger.info("QPushService", "initial done, deviceId="+DeviceInfo.deviceId);
    }

    /**
     * Destroys the service.
     */
    public void destroy() {
        Logger.info("QPushService", "destroy");
        if (manager != null) {
            manager.stop();
            manager = null;
        }
        // remove keep alive
        AlarmHelper.cancelKeepAlive(context);
    }

    /**
     * Handles server message.
     */
    public void onMessage(MessageData message) {
       String content = new String(message.message);
       Logger.info("QPushService", "onMessage, id="+message.messageId+", getAppId="+message.appId+", message="+content);
    }

    /**
     * Handles message ack.
     */
    public void onReceiveAck(String ack) {
        Logger.info("QPushService", "onReceiveAck, ack="+ack);
    }

    /**
     * Notification to the current device registration state.
     *
     * @param registered registration state.
     * @param reason A reason code.
     */
    public void onRegistrationStateChanged(String appId, boolean registered, int reason) {
        Logger.info("QPushService", "onRegistrationStateChanged, appId="+appId+", registered="+registered+", reason="+reason);
    }

    /**
     * Notification of the connection status.
     */
    public void onConnectionStatusChanged(ConnectSession.ConnectState state, int errorCode) {
        Logger.info("QPushService", "onConnectionStatusChanged, status="+state+", reason="+errorCode);
        if(state == ConnectSession.ConnectState.DISCONNECTED) {
            scheduleKeepAlive();
        } else if (state == ConnectSession.ConnectState.CONNECTED) {
            AlarmHelper.cancelKeepAlive(context);
        }
    }

    /**
     * Reads the app id from app metadata.
     */
    public String readAppId() {
        return ByteUtils.getMetaString(getApplicationContext(), "QHPUSH_APPID");
    }

    /**
     * Reads device id of the current device.
     */
    public String readDeviceId() {
        return DeviceIdProvider.getDeviceId(getApplicationContext());
    }

    /**
     * Returns the channel id of the application.
     */
    public int getChannel() {
        return 0;
    }

    /**
     * Judges if the push mode is enabled now. Override this method to control
     * the push mode.
     *
     * @return true if the push mode is enabled otherwise false.
     */
    public boolean isPushEnabled() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("QPushService", "onCreate");
        initialize(super.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("QPushService", "onDestroy");
        destroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info("QPushService", "onBind, intent="+intent);
        if (intent != null && !TextUtils.isEmpty(intent.getAction()) && manager != null) {
            return binder;
        }
        return null;
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    private void scheduleKeepAlive() {
        // fall back to the default interval when none is set
        AlarmHelper.scheduleKeepAlive(context, alarmInterval == 0 ? 285000L : alarmInterval);
    }

}
