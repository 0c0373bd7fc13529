package com.qihoo360.pushsdk.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

/**
 * Sets one-shot alarms; exact where the platform would otherwise batch them.
 */
public class AlarmScheduler {

    public static void schedule(AlarmManager am, int type, long triggerAt, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(type, triggerAt, operation);
        } else {
            am.set(type, triggerAt, operation);
        }
    }
}
