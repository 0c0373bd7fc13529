/*
 * Maps each SDK log call onto one android.util.Log level: log goes to verbose, d and debug to
 * debug, info to info, w, warn and warning to warn, and e, error and exception to error.
 */
package com.qihoo360.pushsdk.support;

import android.util.Log;

/**
 * Log output of the push SDK, tagged "QPush.<tag>".
 */
public class Logger {
    /**
     * Every method passes its tag through here, so a caller's "Net" is logged as "QPush.Net";
     * changing this prefix changes what log filters must match.
     */
    private static String tag(String tag) {
        return "QPush." + tag;
    }

    public static void log(String tag, String msg) { Log.v(tag(tag), msg); }
    public static void log(String tag, String msg, Throwable e) { Log.v(tag(tag), msg, e); }
    public static void d(String tag, String msg) { Log.d(tag(tag), msg); }
    public static void d(String tag, String msg, Throwable e) { Log.d(tag(tag), msg, e); }
    public static void debug(String tag, String msg) { Log.d(tag(tag), msg); }
    public static void debug(String tag, String msg, Throwable e) { Log.d(tag(tag), msg, e); }
    public static void info(String tag, String msg) { Log.i(tag(tag), msg); }
    public static void w(String tag, String msg) { Log.w(tag(tag), msg); }
    public static void warn(String tag, String msg) { Log.w(tag(tag), msg); }
    public static void warning(String tag, String msg) { Log.w(tag(tag), msg); }
    public static void e(String tag, String msg) { Log.e(tag(tag), msg); }
    /**
     * error and exception behave the same; both hand the Throwable to Log so its stack trace is
     * printed.
     */
    public static void error(String tag, String msg, Throwable e) { Log.e(tag(tag), msg, e); }
    public static void exception(String tag, String msg, Throwable e) { Log.e(tag(tag), msg, e); }
}
