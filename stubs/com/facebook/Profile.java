// Stand-in for Facebook's Android SDK class com.facebook.Profile (sign-in; the SDK is not available here).
package com.facebook;

import android.net.Uri;

/** The signed-in Facebook user's profile. No one can sign in to Facebook here, so there is never a current one. */
public final class Profile {
    private static Profile currentProfile;
    private final String name;
    private final Uri pictureUri;

    private Profile(String name, Uri pictureUri) {
        this.name = name;
        this.pictureUri = pictureUri;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return pictureUri;
    }
}
