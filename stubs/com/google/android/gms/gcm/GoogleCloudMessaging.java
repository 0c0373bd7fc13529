// Stand-in for Google Play services class com.google.android.gms.gcm.GoogleCloudMessaging (GCM; Play services are not available here).
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
