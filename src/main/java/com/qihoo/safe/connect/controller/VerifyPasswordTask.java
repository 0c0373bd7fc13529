/*
 * Runs one Authenticator check off the UI thread and hands the Result to a ResponseCallback on the
 * UI thread. onPreExecute calls the callback's onStart, and doInBackground passes the first string
 * argument to authenticate. On success the token is stored in the main controller, and for a login
 * the follow-up steps also run. handleResult then turns a no-response Result into a network error
 * message, delivers it to the callback and, on code 1, resets pending authentication.
 */
package com.qihoo.safe.connect.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.auth.Authenticator;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.util.Logger;

public class VerifyPasswordTask extends AsyncTask<String, Integer, Result> {

    private final String tag = "Connect.VerifyPasswordTask";
    private Authenticator authenticator;
    private ResponseCallback callback;
    private Context context;
    /**
     * When true, a successful check also runs the post-login steps in verifyPassword.
     */
    private boolean loginAfterVerify;

    public VerifyPasswordTask(Context context, Authenticator authenticator, ResponseCallback callback, boolean loginAfterVerify) {
        this.authenticator = authenticator;
        this.callback = callback;
        this.context = context;
        this.loginAfterVerify = loginAfterVerify;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * With no argument it returns code 0 "Wrong Arguments"; with a null authenticator it returns
     * code 0 "Unknown".
     */
    protected Result verifyPassword(String... args) {
        if (args.length < 1)
            return new Result(0, "Wrong Arguments");

        Result result = new Result(0, "Unknown");
        if (authenticator != null) {
            result = authenticator.authenticate(args[0]);
            if (result.code == 1) {
                Logger.debug(tag, "User token: " + (authenticator.getToken() != null ? "<hidden>" : null));
                // A null or empty token leaves the stored user token unchanged.
                if ((authenticator.getToken() != null) && !authenticator.getToken().isEmpty()) {
                    AppState.getInstance().mainController.setUserToken(authenticator.getToken());
                }
                // These steps run only for a login.
                if (loginAfterVerify) {
                    AppState.getInstance().mainController.checkClientVersion(null);
                    AppState.getInstance().mainController.refreshPendingAuth();
                    AppState.getInstance().mainController.notifyProfileLoaded();
                    AppState.getInstance().mainController.sendDeviceInfo();
                }
            }
            // Called after every authentication attempt, whether it succeeded or not, and its
            // return value is discarded.
            authenticator.requiresCredentials();
        }
        return result;
    }

    @Override
    protected Result doInBackground(String... params) {
        return verifyPassword(params);
    }

    @Override
    protected void onPostExecute(Result result) {
        handleResult(result);
    }

    /**
     * Runs on the UI thread through onPostExecute, so the callback receives the rewritten network
     * error message.
     */
    protected void handleResult(Result result) {
        // A payload of true marks a request that got no response at all.
        if ((result == null) || ((result.payload != null) && (result.payload instanceof Boolean) && ((Boolean) result.payload))) {
            result.code = 0;
            result.message = context.getString(R.string.error_response_network);
        }

        if (callback != null) {
            callback.onResult(result);
        }

        super.onPostExecute(result);

        // The pending-auth reset happens only after the callback has run, so the callback runs
        // before the reset.
        if(result.code == 1)
            AppState.getInstance().mainController.resetPendingAuth();
    }
}
