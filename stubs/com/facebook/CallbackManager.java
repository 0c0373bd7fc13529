// Stand-in for Facebook's Android SDK class com.facebook.CallbackManager (sign-in; the SDK is not available here).
package com.facebook;

import android.content.Intent;

/** Forwards an activity result to the login callback; with no Facebook here no result ever belongs to it. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
