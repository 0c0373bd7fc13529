package com.qihoo.safe.connect;

import android.os.Handler;

import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.AnalyticsReporter;
import com.qihoo.safe.connect.controller.AuthController;
import com.qihoo.safe.connect.controller.DeviceManager;
import com.qihoo.safe.connect.controller.GroupManager;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.SettingsManager;

import qh.connect.adm.Adm;

/**
 * Process-wide holder of controllers and UI references. Its fields are public, unsynchronized and
 * mostly filled by ConnectApplication.onCreate.
 */
public class AppState {
    private static AppState instance = null;

    public AuthController mainController = null;
    public ConnectActivity currentActivity = null;
    public DeviceManager deviceManager = null;
    public Handler uiHandler = null;
    public MessageManager scanController = null;
    public ActionController connectionController = null;
    public SettingsManager statusController = null;
    public ConnectApplication application = null;
    public GroupManager notificationController = null;
    public String countryName = null;
    public boolean active = false;
    public AnalyticsReporter pushController = null;
    /**
     * Created with the singleton so onCreate can install it straight away.
     */
    public ConnectApplication.CrashHandler crashHandler = new ConnectApplication.CrashHandler();
    public boolean initialized = false;
    public Adm.AdmDeviceInfo.AppType appType;
    /**
     * Milliseconds since the epoch, recorded on first launch and persisted.
     */
    public long installDate;

    private AppState() {

    }

    /**
     * The second check inside the lock stops two racing threads from each creating an instance.
     */
    public static AppState getInstance() {
        if (instance == null) {
            synchronized (AppState.class) {
                if (instance == null) {
                    instance = new AppState();
                }
            }
        }
        return instance;
    }
}
