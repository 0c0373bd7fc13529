/*
 * Holds app-wide settings: the region and account edition are read once from AppConfig at class
 * load, and debugEnabled and lastTime are mutable static fields.
 */
package com.qihoo.safe.connect.util;

import com.qihoo.safe.connect.AppConfig;

public class AppConstants {
    public static final Region config = AppConfig.region;
    public static final AccountType accountType = AppConfig.edition;
    public static boolean debugEnabled = false;

    public static long lastTime = 0;

    public enum Region {
        INTERNATIONAL,
        DOMESTIC,
    }

    public enum AccountType {
        FREE, // 免费版本
        PREMIUM, // 付费版本
    }
}
