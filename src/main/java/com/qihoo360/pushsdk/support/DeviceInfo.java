package com.qihoo360.pushsdk.support;

public class DeviceInfo {
    /** Push id of this device, set when the push service starts. */
    public static String deviceId;

    /** Waits (ms) before each reconnect after an abnormal disconnect; the last one repeats. */
    public static final long[] reconnectDelays = { 2 * 1000L, 5 * 1000L, 10 * 1000L, 30 * 1000L, 60 * 1000L, 2 * 60 * 1000L, 5 * 60 * 1000L };
}
