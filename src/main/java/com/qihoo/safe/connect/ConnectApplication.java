/*
 * Sets up process-wide state when the app starts and supplies two helpers used across screens.
 * onCreate puts the application into AppState, installs CrashHandler for uncaught exceptions and
 * registers a Wi-Fi receiver that uploads saved crash logs once Wi-Fi is enabled. It then records
 * the first install time, passes the stored country value to RemoteRequestHandler, creates the
 * controllers and configures the image loader. DialogHandler is a per-activity Handler that runs
 * progress, toast, dialog and finish requests as message codes on its looper, giving a
 * MessageCallback the first chance at each one. finishActivityAndDialogs closes the task's screens
 * after telling listeners of logout.
 */
package com.qihoo.safe.connect;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.qihoo.safe.connect.common.CommonDialog;
import com.qihoo.safe.connect.common.LoadingDialog;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.AnalyticsReporter;
import com.qihoo.safe.connect.controller.AuthController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.DeviceManager;
import com.qihoo.safe.connect.controller.GroupManager;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.controller.SettingsManager;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.PreferencesHelper;
import com.qihoo.safe.connect.util.TrustAllImageDownloader;

public class ConnectApplication extends Application {
    public interface MessageCallback {
        public boolean intercept(Message msg);
    }

    /**
     * One instance is tied to one activity, and it keeps the single progress dialog and the last
     * error dialog as state shared between messages.
     */
    public static class DialogHandler extends Handler {
        public static final int START_PROGRESS_MSG = 1;
        public static final int STOP_PROGRESS_MSG = 2;
        public static final int FINISH_SELF_MSG = 3;
        public static final int TOAST_MSG = 5;
        public static final int ERROR_DIALOG_MSG = 6;
        public static final int DIALOG_MSG = 7;

        private LoadingDialog progressDialog = null;
        private CommonDialog errorDialog = null;
        private MessageCallback callback = null;
        private Activity activity = null;

        /**
         * Toasts that arrive within this many milliseconds of the last one shown are dropped
         * rather than queued.
         */
        private final int toastIntervalMs = 5000;
        private long lastToastTime = 0;
        /**
         * A progress dialog started with a null msg.obj is dismissed after this delay: a START at
         * t=0 queues a STOP tagged with that dialog for t=120000.
         */
        private final int progressTimeoutMs = 120000;

        public DialogHandler(Activity act, MessageCallback cb) {
            activity = act;
            callback = cb;
        }

        public void dismissProgress() {
            // The dialog's own timeout goes with it, so it cannot dismiss a later dialog.
            if (progressDialog != null) {
                removeMessages(STOP_PROGRESS_MSG, progressDialog);
            }
            if (progressDialog != null && !isActivityGone()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        /**
         * A missing activity counts as gone. Activity.isDestroyed exists only from API 17
         * (JELLY_BEAN_MR1), so older devices check isFinishing alone.
         */
        private boolean isActivityGone() {
            if (activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    return activity.isFinishing() || activity.isDestroyed();
                } else {
                    return activity.isFinishing();
                }
            }
            return true;
        }

        @Override
        public void handleMessage(Message msg) {
            // With no activity there is nothing to draw on, so every message is ignored, including
            // ones a callback would have taken.
            if (activity == null) {
                return;
            }
            // The callback sees every code first, and returning true stops the default handling
            // here.
            if (callback != null && callback.intercept(msg)) {
                return;
            }
            switch (msg.what) {
                case START_PROGRESS_MSG:
                    Logger.debug(TAG, ">> START_PROGRESS_MSG");
                    // A spinner is not stacked on an existing spinner or over a visible error
                    // dialog. Repeated STARTs before a STOP are ignored.
                    if (progressDialog == null && (errorDialog == null || !errorDialog.isShowing()) &&
                            !activity.isFinishing()) {
                        progressDialog = new LoadingDialog(activity);
                        // If show throws, progressDialog stays assigned, so later STARTs are still
                        // ignored until a STOP or dismissProgress clears it.
                        try {
                            progressDialog.show();
                        } catch (Exception e) {
                            Logger.error(TAG, Log.getStackTraceString(e));
                        }
                        // A non-null msg.obj means the caller sends STOP itself, so no timeout is
                        // scheduled.
                        if (msg.obj == null) {
                            sendMessageDelayed(obtainMessage(STOP_PROGRESS_MSG, progressDialog), progressTimeoutMs);
                        }
                    }
                    break;
                case STOP_PROGRESS_MSG:
                    Logger.debug(TAG, "<< STOP_PROGRESS_MSG");
                    dismissProgress();
                    break;
                case FINISH_SELF_MSG:
                    // Dismisses the spinner directly, without the activity-state check that
                    // dismissProgress makes, because the activity is about to finish anyway.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    // An Integer in msg.obj becomes the activity's result code, and any other
                    // object is ignored.
                    if (msg.obj != null && msg.obj instanceof Integer) {
                        activity.setResult(((Integer)msg.obj).intValue());
                    }
                    activity.finish();
                    break;
                case TOAST_MSG:
                    if (msg.obj != null) {
                        // The check is strict, and lastToastTime starts at 0, so the first toast
                        // always shows. After one at t=0, a toast at t=3000 or t=5000 is dropped
                        // and one at t=5001 shows.
                        if (System.currentTimeMillis() - lastToastTime > toastIntervalMs) {
                            lastToastTime = System.currentTimeMillis();
                            // The application context is used, so the toast does not depend on
                            // this activity staying alive.
                            Toast.makeText(AppState.getInstance().application, (String) msg.obj, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case ERROR_DIALOG_MSG:
                    if (msg.obj != null) {
                        Logger.error(TAG, "Error dialog: " + msg.obj);
                        // The spinner is removed first so the error dialog is not covered, and
                        // while the error dialog is showing, START_PROGRESS_MSG creates no new
                        // spinner.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // The dialog cannot be cancelled, so pressing OK is the only way out, and
                        // OK also finishes the activity.
                        errorDialog = new CommonDialog(activity);
                        errorDialog.setTitle(null)
                                .setContent((String) msg.obj)
                                .setPositiveText(AppState.getInstance().application.getString(R.string.dialog_action_ok))
                                .setNegativeText(null)
                                .setPositiveListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        errorDialog.cancel();
                                        activity.finish();
                                    }
                                })
                                .setCancelable(false);
                        if (!activity.isFinishing()) {
                            try {
                                errorDialog.show();
                            } catch (Exception e) {
                                Logger.error(TAG, Log.getStackTraceString(e));
                            }
                        }
                    }
                    break;
                case DIALOG_MSG:
                    // Unlike the error dialog, this one can be cancelled, and OK only closes it
                    // while the activity stays open.
                    final CommonDialog dialog = new CommonDialog(activity);
                    dialog.setTitle(null)
                            .setContent((String) msg.obj)
                            .setPositiveText(AppState.getInstance().application.getString(R.string.dialog_action_ok))
                            .setNegativeText(null)
                            .setPositiveListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            })
                            .setCancelable(true);
                    if (!activity.isFinishing()) {
                        try {
                            dialog.show();
                        } catch (Exception e) {
                            Logger.error(TAG, Log.getStackTraceString(e));
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    static public class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * On WIFI_STATE_ENABLED it passes a null throwable, so CrashReporter only tries to upload
         * logs already on disk. Every other Wi-Fi state, including the -1 default, is ignored.
         */
        private static BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int wifiState = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE, -1);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        CrashReporter.report(context, null);
                }
            }
        };

        public CrashHandler() {

        }

        public void uncaughtException(final Thread thread, Throwable ex) {
            // The outer catch of Throwable means a failure while reporting still reaches the
            // process kill at the end.
            try {
                Logger.error(TAG, Log.getStackTraceString(ex));
                CrashReporter.report(AppState.getInstance().application, ex);
                // Toast needs a thread with a prepared Looper, so a new thread prepares one and
                // runs it to show the message while this thread waits.
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        try {
                            Toast.makeText(
                                    AppState.getInstance().application,
                                    AppState.getInstance().application.getString(R.string.error_response_crash), Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Exception e) {
                        }
                        Looper.loop();
                    }
                }.start();
                // Waits 4 seconds so the toast can appear before the process is killed.
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {

                }
            } catch (Throwable t) {
                Logger.error(TAG, "Unexpected error " + Log.getStackTraceString(t));
            }
            // Always ends the process, whether or not reporting succeeded.
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    static final String TAG = "Connect.ConnectApplication";

    public void onCreate() {
        super.onCreate();
        // Must come first, because CrashReporter's static setup reads the application's cache dir
        // and package name, and both the crash handler and the Wi-Fi receiver below can trigger
        // it.
        AppState.getInstance().application = this;
        Thread.setDefaultUncaughtExceptionHandler(AppState.getInstance().crashHandler);
        registerReceiver(CrashHandler.wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        ForegroundTracker.install(this);

        // The stored int is passed to RemoteRequestHandler.updateHost before any controller is
        // created, and it is 0 when nothing is saved.
        int countryName = PreferencesHelper.getConnectInt(this,
                "pref_k_country_name", 0);
        AppState.getInstance().installDate = PreferencesHelper.getConnectLong(this,
                "pref_k_install_date", 0);
        // A stored 0 means no date yet, so the first launch saves the current time and later
        // launches keep it.
        if (AppState.getInstance().installDate == 0) {
            AppState.getInstance().installDate = System.currentTimeMillis();
            PreferencesHelper.putConnectLong(this, "pref_k_install_date",
                    AppState.getInstance().installDate);
        }
        RemoteRequestHandler.updateHost(countryName);

        // The controllers are created once per process, and the ones given a Context receive the
        // application.
        AppState.getInstance().mainController = new AuthController();
        AppState.getInstance().deviceManager = new DeviceManager(this);
        AppState.getInstance().scanController = new MessageManager(this);
        AppState.getInstance().connectionController = new ActionController();
        AppState.getInstance().statusController = new SettingsManager();
        AppState.getInstance().notificationController = new GroupManager(this);
        AppState.getInstance().pushController = new AnalyticsReporter();
        AppState.getInstance().pushController.initTracker(this);

        initImageLoader(this);
    }

    public void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // The disk cache is capped at 52428800 bytes (50 MiB). Cached files are named by MD5, and
        // with LIFO the most recent request is loaded first.
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(52428800);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.imageDownloader(new TrustAllImageDownloader(context));
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());

        // This turns the library's logging off after writeDebugLogs, which it overrides.
        L.writeLogs(false);
    }

    /**
     * Broadcasts -1 to the main controller's screens, sends message 3 to every device's listeners,
     * then finishes the current screen.
     */
    public static void finishActivityAndDialogs(Activity act) {
        // Finishes act and the activities below it in its task that share its affinity before
        // logout is broadcast.
        android.support.v4.app.ActivityCompat.finishAffinity(act);
        if (AppState.getInstance().mainController != null) {
            AppState.getInstance().mainController.broadcastLogout(-1);
        }
        // Null entries in the device list are skipped.
        for  (DeviceInfo info : AppState.getInstance().deviceManager.getAllDevices()) {
            if (info != null) {
                AppState.getInstance().deviceManager.dispatchMessage(info.getUid(), 3, null);
            }
        }
        // Going through the handler lets DialogHandler dismiss its spinner before finishing. With
        // no handler set, the current activity is finished directly.
        if (AppState.getInstance().uiHandler != null) {
            Message msg = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.FINISH_SELF_MSG);
            AppState.getInstance().uiHandler.sendMessage(msg);
        } else if (AppState.getInstance().currentActivity != null) {
            AppState.getInstance().currentActivity.finish();
        }
    }
}
