// Stand-in for Facebook's Android SDK interface com.facebook.FacebookCallback (sign-in; the SDK is not available here).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
