// Stand-in for Google Play services class com.google.android.gms.iid.InstanceID (GCM registration; Play services are not available here).
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/** Without Play services no GCM token can be had: getToken fails as GCM does when its service is missing. */
public class InstanceID {
    private static final InstanceID instance = new InstanceID();

    public static InstanceID getInstance(Context context) {
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
