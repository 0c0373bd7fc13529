package com.qihoo360.pushsdk.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * Keep-alive alarm of the push service: while disconnected, it starts the app's push service
 * (bind action) at an interval so a killed service comes back and reconnects.
 */
public class AlarmHelper {
    private static PowerManager.WakeLock wakeLock;

    private static PendingIntent keepAliveIntent(Context context) {
        Intent intent = new Intent("com.qihoo360.kidwatch.persistentconn.ACTION_BIND_SERVICE");
        intent.setPackage(context.getPackageName());
        return PendingIntent.getService(context, 0x01f6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void scheduleKeepAlive(Context context, long interval) {
        Logger.d("AlarmHelper", "scheduleKeepAlive, interval=" + interval);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval,
                keepAliveIntent(context));
    }

    public static void cancelKeepAlive(Context context) {
        Logger.d("AlarmHelper", "cancelKeepAlive");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(keepAliveIntent(context));
    }

    /**
     * Called when an alarm fires: keeps the CPU awake for a short while so the work it triggers
     * (a ping, a reconnect) gets out before the device sleeps again.
     */
    public static synchronized void onAlarm(Context context, int type) {
        Logger.d("AlarmHelper", "onAlarm, type=" + type);
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QPush:alarm");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(10 * 1000L);
    }
}
