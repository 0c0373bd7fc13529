// Stand-in for Facebook's Android SDK class com.facebook.FacebookException (sign-in; the SDK is not available here).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
