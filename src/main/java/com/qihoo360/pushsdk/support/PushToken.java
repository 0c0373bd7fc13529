package com.qihoo360.pushsdk.support;

import android.content.Context;

/**
 * Push token of this device: the registerId the push service binds with.
 */
public class PushToken {
    public static String get(Context context) {
        return DeviceIdProvider.getDeviceId(context);
    }
}
