/*
 * Fixes the region as INTERNATIONAL and the account edition as FREE in two static final constants.
 */
package com.qihoo.safe.connect;

import com.qihoo.safe.connect.util.AppConstants;

public final class AppConfig {
    public static final AppConstants.Region region = AppConstants.Region.INTERNATIONAL;
    public static final AppConstants.AccountType edition = AppConstants.AccountType.FREE;
}
