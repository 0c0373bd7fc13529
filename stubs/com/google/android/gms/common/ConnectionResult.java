// Stand-in for Google Play services class com.google.android.gms.common.ConnectionResult (Play services are not available here).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
