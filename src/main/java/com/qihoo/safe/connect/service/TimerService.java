package com.qihoo.safe.connect.service;

import android.os.SystemClock;

/**
 * The wait before another confirmation code may be requested. It lives for the process, so the
 * countdown goes on when the code screen is closed and opened again for the same account.
 */
public class TimerService {
    private static long deadline = 0;

    public static synchronized void start(int seconds) {
        deadline = SystemClock.elapsedRealtime() + seconds * 1000L;
    }

    public static synchronized int getRemainingSeconds() {
        long left = deadline - SystemClock.elapsedRealtime();
        return left > 0 ? (int) ((left + 999) / 1000) : 0;
    }

    public static synchronized void clearRemainingSeconds() {
        deadline = 0;
    }
}
