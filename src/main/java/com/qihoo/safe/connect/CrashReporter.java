/*
 * Saves crash details as length-delimited protobuf CrashMessage files in one crash folder and
 * uploads them to the server in batches. report writes a new file only when given a throwable, and
 * it always goes on to try an upload. An upload starts when there are at least 5 files, when they
 * total at least 2,000,000 bytes, or when the day's "start" send time is not today. Each file is
 * sent only while the usability setting exists and is enabled, and it is deleted only when the
 * server replies with code 1. The static setup needs AppState.application to be set before the
 * class is first used.
 */
package com.qihoo.safe.connect;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.controller.SettingsManager;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.PreferencesHelper;
import com.qihoo.safe.connect.util.ProtobufHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import qh.crashlog.Crachlog;

public class CrashReporter {
    static final String TAG = "Connect.StatManager";

    private static CrashReporter instance = new CrashReporter();
    /**
     * In-memory send times by period name. isSentToday checks them before the stored preference.
     */
    private static Map<String, Long> lastSendTimes = new HashMap<String, Long>();

    private static File crashDir;

    static {
        // Uses external storage when it is mounted and the app cache dir otherwise, then adds
        // /Android/data/<package>/crash to that root.
        File prefixDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            prefixDir = Environment.getExternalStorageDirectory();
        } else {
            prefixDir = AppState.getInstance().application.getCacheDir();
        }
        crashDir = new File(prefixDir.getAbsolutePath() + "/Android/data/" + AppState.getInstance().application.getPackageName() + "/crash");
        if (!crashDir.exists()) {
            crashDir.mkdirs();
        }
    }

    public static void report(Context context, Throwable ex) {
        if (ex != null) {
            ex.printStackTrace();
        }

        if (ex != null) {
            saveCrashLog(context, ex);
        }
        // Runs even with a null throwable, which is how the Wi-Fi receiver triggers a retry of the
        // saved files.
        uploadCrashLogs(context);
    }

    private static long totalSize(File[] files) {
        long total = 0;
        for (File f : files) {
            if (f.isFile()) {
                total += f.length();
            }
        }
        return total;
    }

    private static void uploadCrashLogs(final Context context) {
        // listFiles returns null when the folder is missing or cannot be read, and that case also
        // returns early below.
        if (crashDir == null) {
            Logger.warn(TAG, "No valid folder for log files.");
            return;
        }

        File[] logFiles = crashDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Listing also cleans up: any name lacking "crash" or "log" is deleted on the
                // spot, and names from saveCrashLog pass.
                if (filename.contains("crash") && filename.contains("log")) {
                    return true;
                }
                Logger.info(TAG, filename + " not accepted. Accepted only files built by RemoteLog builder.");
                File f = new File(dir, filename);
                f.delete();
                return false;
            }
        });
        if (logFiles == null) {
            return;
        }

        // For example, 3 small files with a send time from today are left alone, while a 5th file,
        // 2,000,000 bytes in total, or no send today starts an upload of all of them.
        if (logFiles.length >= 5 || totalSize(logFiles) >= 2000000 || !isSentToday(context, "start")) {
            for (final File f : logFiles) {
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(f);
                    // Only the first delimited message is read, which matches saveCrashLog writing
                    // one message per file. A null result means the stream held no message.
                    final Crachlog.CrashMessage msg = Crachlog.CrashMessage.parseDelimitedFrom(fileInputStream);
                    // With the switch missing or off, the file is kept and logged, so it is
                    // retried on a later call.
                    if (msg != null && AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH) != null &&
                            AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH).isEnabled()) {
                        RemoteRequestHandler.getInstance().sendCrashReport(msg, new RemoteRequestHandler.ResponseCallback() {
                            @Override
                            public void onResponse(byte[] data) {
                                ResponseCallback.Result result = new ResponseCallback.Result();
                                ProtobufHelper.parseCrashMessage(data, result);
                                Logger.info(TAG, "submitCrashLog. retCode: " + result.code);
                                // Any other code keeps the file for the next upload attempt.
                                if (result.code == 1) {
                                    f.delete();
                                    Logger.info(TAG, "delete log after sent: " + f);
                                }
                            }
                        });
                    } else {
                        Logger.error(TAG, "parse log file failed" + f);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error submit log file " + f, e);
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    private static void saveCrashLog(Context context, Throwable ex) {
        long dateTime = System.currentTimeMillis();
        // The builder is given the crash time in whole seconds, and the file name uses the same
        // time in milliseconds.
        Crachlog.CrashMessage msg = ProtobufHelper.buildCrashMessage(context, dateTime / 1000, ex);

        FileOutputStream fos = null;
        try {
            // The name has local time to the second, so a second crash in the same second reuses
            // the name, and FileOutputStream replaces the earlier file.
            String filename = "crash-"
                    + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(dateTime))
                    + ".log";
            File file = new File(crashDir, filename);
            fos = new FileOutputStream(file);
            msg.writeDelimitedTo(fos);
            Logger.info(TAG, filename + " is successfully saved to " + file.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn(TAG, "Exception happened while writing string to file.");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Returns true only when the last send time falls on the current local calendar day. A last
     * send at 23:59 checked at 00:01 the next day gives false.
     */
    private static boolean isSentToday(Context context, String period) {
        long lastStatTime;

        // A missing cache entry falls back to the preference, whose default of -1 means no send is
        // known.
        Long value = lastSendTimes.get(period);
        if (value == null) {
            lastStatTime = PreferencesHelper.getConnectLong(context, "pref_k_stat_prefix" + period, -1);
        } else {
            lastStatTime = value.longValue();
        }

        // Zero or negative times count as never sent, so an upload is allowed.
        if (lastStatTime > 0) {
            Calendar lastSendTime = Calendar.getInstance();
            lastSendTime.setTimeInMillis(lastStatTime);
            Calendar nowTime = Calendar.getInstance();
            Logger.info(TAG, "Last send time : " + lastSendTime.getTime().toString() + " Now : " + nowTime.getTime().toString());

            return nowTime.get(Calendar.YEAR) == lastSendTime.get(Calendar.YEAR) &&
                    nowTime.get(Calendar.MONTH) == lastSendTime.get(Calendar.MONTH) &&
                    nowTime.get(Calendar.DATE) == lastSendTime.get(Calendar.DATE);
        } else {
            return false;
        }
    }
}
