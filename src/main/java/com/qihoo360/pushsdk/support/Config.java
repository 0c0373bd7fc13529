package com.qihoo360.pushsdk.support;

/**
 * Settings of the server list query.
 */
public class Config {
    /** Minimum wait (ms) before the server list is queried again, growing with each failed query. */
    public static final long[] retryPeriods = { 30 * 1000L, 60 * 1000L, 5 * 60 * 1000L, 15 * 60 * 1000L, 30 * 60 * 1000L, 60 * 60 * 1000L };

    /** User id sent with the server list query. */
    public static String userId = "";
}
