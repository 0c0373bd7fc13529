// Stand-in for Google Play services class com.google.android.gms.common.GoogleApiAvailability (Play services are not available here).
package com.google.android.gms.common;

import android.content.Context;

/** Answers that Play services are missing, so the app takes the push SDK path instead of GCM. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
