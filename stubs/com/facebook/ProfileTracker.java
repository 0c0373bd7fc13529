// Stand-in for Facebook's Android SDK class com.facebook.ProfileTracker (sign-in; the SDK is not available here).
package com.facebook;

/** Reports changes of the current profile while tracking; here the profile never changes. */
public abstract class ProfileTracker {
    private boolean tracking;

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        tracking = true;
    }

    public void stopTracking() {
        tracking = false;
    }

    public boolean isTracking() {
        return tracking;
    }
}
