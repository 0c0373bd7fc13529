/*
 * Collects device facts for reporting: telephony device id, model name, Android version, total
 * RAM, last known location and locale. The methods that depend on a permission or on reading a
 * file return a fallback ("", 0 or "unknown") instead of failing.
 */
package com.qihoo.safe.connect.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {
    public static String getDeviceId(Context context) {
        // Stays empty when READ_PHONE_STATE is not granted, so callers get "" rather than a
        // SecurityException.
        String deviceId = "";

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        }

        return deviceId;
    }

    public static String getDeviceInfo() {
        return UiUtils.getDeviceName();
    }

    public static String getAndroidVersion() {
        // Example: release "8.1.0" with SDK 27 gives "Android 8.1.0(27)"; the default locale can
        // change the digits used for the SDK number.
        return String.format(Locale.getDefault(), "Android %s(%d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * Returns total RAM in MB, or 0 if the file cannot be read or holds no number.
     */
    public static long getTotalMemory() {
        double mTotal = 0;
        // /proc/meminfo读出的内核信息进行解释
        String path = "/proc/meminfo";
        RandomAccessFile localFile = null;
        try {
            localFile = new RandomAccessFile(path, "r");
            String str2 = localFile.readLine();
            // Only the first line is parsed and the last run of digits on it wins; for "MemTotal:
            // 3882560 kB" that is 3882560, which divided by 1024 and truncated gives 3791.
            Matcher m = Pattern.compile("(\\d+)").matcher(str2);

            String mem = "";
            while (m.find()) {
                mem = m.group(1);
            }
            localFile.close();
            // With no digits, mem stays empty and parseDouble throws, which the catch turns into a
            // result of 0.
            mTotal = Double.parseDouble(mem);
            mTotal /= 1024;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (localFile != null) {
                try {
                    localFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return (long) mTotal;
    }

    public static String getLocation(Context context) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return "unknown";
            }
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.NO_REQUIREMENT);
            // Any enabled provider is accepted regardless of accuracy; exceptions from the lookup
            // are logged below and fall back to "unknown".
            String bestProvider = locationManager.getBestProvider(criteria, true);
            @SuppressWarnings({"ResourceType"}) Location location = locationManager.getLastKnownLocation(bestProvider);
            if (location != null) {
                // Locale.US keeps a dot as the decimal separator, giving six decimals per
                // coordinate, e.g. "39.904200,116.407400".
                return String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
            }
        } catch (Exception e) {
            Logger.log("DeviceUtils", Log.getStackTraceString(e));
        }
        return "unknown";
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }
}
