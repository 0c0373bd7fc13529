/*
 * Defines the shared base for the authentication steps in this package. It also defines
 * AuthCredentials, a mutable bundle of country code, phone number, email and AuthType that
 * subclasses send to the server. Subclasses implement authenticate and requiresCredentials, and
 * call setToken when the server returns a token.
 */
package com.qihoo.safe.connect.controller.auth;

import com.qihoo.safe.connect.controller.AuthController.AuthType;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;

/**
 * Base for one authentication step. authenticate blocks until it returns a Result, where code 1
 * means success. A token from the server is kept for getToken.
 */
public abstract class Authenticator {
    private String token = null;
    /**
     * May be null: toString then omits it, and UserPasswordVerification passes null.
     */
    protected AuthCredentials credentials;
    private int retryLimit = 4;

    public Authenticator(AuthCredentials credentials) {
        this.credentials = credentials;
    }

    public abstract Result authenticate(String psw);

    public abstract boolean requiresCredentials();

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken(){
        return token;
    }

    /**
     * Appends the credentials' field text to Object's default string, so a logged authenticator
     * shows the contact it targets.
     */
    public String toString() {
        if (credentials != null) {
            return super.toString() + credentials.toString();
        }
        return super.toString();
    }

    public static class AuthCredentials{
        /**
         * Stays AUTH_NOTHING until setAuthType is called.
         */
        private AuthType authType = AuthType.AUTH_NOTHING;
        private String countryCode;
        private String phoneNumber;
        private String email;

        public String toString() {
            // Null fields print as the text "null".
            String result = "countryCode: " + this.countryCode + ", phoneNumber: " + this.phoneNumber + ", email: " + this.email;
            return result;
        }

        public String getCountryCode() {
            return this.countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getPhoneNumber() {
            return this.phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getEmail() {
            return this.email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public AuthType getAuthType() {
            return this.authType;
        }

        public void setAuthType(AuthType authType) {
            this.authType = authType;
        }
    }
}
