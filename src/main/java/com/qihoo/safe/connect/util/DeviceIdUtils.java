package com.qihoo.safe.connect.util;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * Identifiers of this phone: the system's ANDROID_ID, and a hash of it with the package name.
 */
public class DeviceIdUtils {
    /**
     * The ANDROID_ID, or null when the system has none.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 64 hex digits (SHA-256 of the ANDROID_ID and the package name), the same on every call on
     * this phone for this app.
     */
    public static String getDeviceHash(Context context) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((getDeviceId(context) + "/" + context.getPackageName()).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
