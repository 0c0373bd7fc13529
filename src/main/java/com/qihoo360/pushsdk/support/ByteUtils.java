package com.qihoo360.pushsdk.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Byte helpers of the frame protocol. All numbers travel big-endian (network byte order).
 */
public class ByteUtils {

    public static short readShort(byte[] b, int off) {
        return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
    }

    public static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    public static long readLong(byte[] b, int off) {
        return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xffffffffL);
    }

    public static byte[] toBytes(short s) {
        return new byte[] { (byte) (s >> 8), (byte) s };
    }

    /**
     * Returns the application's meta-data value for the key as a string (aapt stores numeric
     * values as numbers), or null when there is none.
     */
    public static String getMetaString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("ByteUtils", "getMetaString exception, key=" + key, e);
            return null;
        }
    }
}
