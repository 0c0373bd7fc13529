// Stand-in for the usage-report SDK's entry class (com.qihoo.sdk.report): a plain analytics stand-in.
package com.qihoo.sdk.report;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the reports and keeps them in memory (and in the log, when logging is on) instead of
 * sending them anywhere.
 */
public class UsageReport {
    private static final List<String> reports = new ArrayList<>();
    private static boolean logging = true;

    /** Turns the report log on or off. */
    public static void setLogging(boolean enable) {
        logging = enable;
    }

    /** Initialises reporting for the application. */
    public static void init(Context context) {
        record("init " + context.getPackageName());
    }

    /** An event: its id, its label and how many times it happened. */
    public static void onEvent(Context context, String eventId, String label, int count) {
        record("event " + eventId + " " + label + " x" + count);
    }

    /** A page view. */
    public static void onPageView(Context context) {
        record("page " + context.getClass().getSimpleName());
    }

    /** A session. */
    public static void onSession(Context context) {
        record("session " + context.getPackageName());
    }

    public static synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }

    private static synchronized void record(String report) {
        reports.add(report);
        if (logging) {
            Log.d("Report", report);
        }
    }
}
