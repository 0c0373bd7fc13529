/*
 * Holds one lazily created, process-wide AppState whose public fields let the application, screens
 * and controllers share each other's references. ConnectApplication.onCreate fills in the
 * application and the controller fields, and it installs the crash handler that is created with
 * the state. Other fields, such as the current activity, the UI handler and the session map, are
 * read and overwritten by whoever holds the instance. The fields have no locking of their own, so
 * the caller decides which thread touches which field.
 */
package com.qihoo.safe.connect;

import android.os.Handler;

import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.AnalyticsReporter;
import com.qihoo.safe.connect.controller.AuthController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.DeviceManager;
import com.qihoo.safe.connect.controller.GroupManager;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.SettingsManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import qh.connect.adm.Adm;

public class AppState {
    /**
     * Volatile is needed because getInstance reads this field outside the lock, and it makes sure
     * no thread sees a half-built object.
     */
    private static volatile AppState instance = null;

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
     * Built with the state rather than in onCreate, so ConnectApplication can hand this same
     * object to Thread.setDefaultUncaughtExceptionHandler.
     */
    public ConnectApplication.CrashHandler crashHandler = new ConnectApplication.CrashHandler();
    public boolean initialized = false;
    public Adm.AdmDeviceInfo.AppType appType;
    public long installDate;
    /**
     * Per-login session values; logout clears them.
     */
    public final Map<String, Object> sessionManager = new ConcurrentHashMap<>();
    public final SyncManager syncManager = new SyncManager();
    /**
     * Told of each device that logout marks offline, when a screen has set it.
     */
    public DeviceObserver deviceObserver = null;
    /**
     * The push registration id, loaded from "pref_k_gcm_reg_id" by AuthController.
     */
    public String gcmRegistrationId = null;
    public boolean passwordSet = false;

    /**
     * Private, so getInstance is the only way to create the state.
     */
    private AppState() {

    }

    public static AppState getInstance() {
        // The first check skips the lock once the state exists, and the second check, under the
        // lock, stops two racing threads from each building one.
        if (instance == null) {
            synchronized (AppState.class) {
                if (instance == null) {
                    instance = new AppState();
                }
            }
        }
        return instance;
    }

    public static class SyncManager {
        /**
         * Volatile, so a pause set on one thread is seen at once by threads reading it.
         */
        public volatile boolean paused = false;

        public void setPaused(boolean paused) {
            this.paused = paused;
        }
    }

    public interface DeviceObserver {
        void onDeviceStateChanged(DeviceInfo info, Object extra);
    }
}
