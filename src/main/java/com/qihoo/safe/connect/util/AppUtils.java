package com.qihoo.safe.connect.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the app says about itself in crash reports.
 */
public class AppUtils {
    /**
     * The client platform: this is the Android app.
     */
    public static String getAppType() {
        return "Android";
    }

    /**
     * The installed version name, or "" when the package manager does not know it.
     */
    public static String getPacketVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getProduct(Context context) {
        return context.getPackageName();
    }
}
