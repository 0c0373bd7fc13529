// Stand-in for Facebook's Android SDK class com.facebook.login.LoginResult (sign-in; the SDK is not available here).
package com.facebook.login;

/** The result of a successful Facebook log-in; none can succeed here, so none is ever made. */
public class LoginResult {
    private LoginResult() {
    }
}
