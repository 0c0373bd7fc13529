/*
 * Checks a user's password for the contact in its credentials. It sends a verify-password request
 * through RemoteRequestHandler, then blocks the calling thread until the reply callback fires or
 * 30 seconds pass. The callback fills the shared Result: on PASSWORD_VERIFY_OK it sets code 1,
 * saves the login flag and stores the token; otherwise it sets code 0 with a localized message.
 * The done flag, guarded by the Result's monitor, tells the waiting thread that a reply has
 * arrived.
 */
package com.qihoo.safe.connect.controller.auth;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import qh.connect.adm.Adm;

public class UserPasswordAuth extends Authenticator {
    private final String tag = "Connect.UserPasswordAuth";

    public UserPasswordAuth(AuthCredentials credentials) {
        super(credentials);
    }

    public boolean requiresCredentials() {
        return true;
    }

    public Result authenticate(String psw) {
        Logger.debug(tag, "Username: " + credentials);
        final Result result = new Result(0, "Timeout");
        // One-element array so the anonymous callback can set the flag; it is read and written
        // only while holding the result monitor.
        final boolean[] done = new boolean[1];

        Adm.ClientMessage msg = ProtobufHelper.buildVerifyPasswordRequest(credentials, psw);
        RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
            public void onResponse(byte[] resp) {
                if (resp == null) {
                    result.code = 0;
                    result.message = AppState.getInstance().application.getString(R.string.error_response_network);
                    // A payload of true is the marker that VerifyPasswordTask.handleResult turns
                    // into a network error.
                    result.payload = true;

                    Logger.warn(tag, "onVerify(), null response");
                } else {
                    // parseServerMessage sets result.code, and the registration context is read
                    // only when that code is 1.
                    Adm.ServerMessage serverMsg = ProtobufHelper.parseServerMessage(resp, Adm.ServerMessage.Type.REGISTRATION, result);
                    if (result.code == 1) {
                        if (serverMsg.getRegistrationCtx().getType() == Adm.ServerMessage.RegistrationContext.Type.PASSWORD_VERIFY_OK) {
                            result.code = 1;

                            // The login flag is saved only on this branch, before the token is
                            // stored.
                            AppState.getInstance().mainController.saveLoginFlag(true);
                            if (serverMsg.getRegistrationCtx().getToken() != null) {
                                setToken(serverMsg.getRegistrationCtx().getToken());
                            }
                        } else if (serverMsg.getRegistrationCtx().getType() == Adm.ServerMessage.RegistrationContext.Type.PASSWORD_VERIFY_FAILED) {
                            result.code = 0;
                            result.message = AppState.getInstance().application.getString(R.string.user_password_verify_error_message);
                        } else {
                            result.code = 0;
                            result.message = AppState.getInstance().application.getString(R.string.response_error);
                            Logger.warn(tag, "onVerify(), Response: " + serverMsg.getRegistrationCtx().getType());
                        }
                    }
                }

                // Setting done under the lock before notify means a reply that arrives before the
                // wait starts is not missed, because the waiter checks done first.
                synchronized (result) {
                    done[0] = true;
                    result.notify();
                }
            }
        });
        // Block until the response arrives or the timeout expires.
        synchronized (result) {
            // An absolute deadline means each wait after a spurious or early wakeup covers only
            // the time left; waking after 12 seconds leaves 18000 ms.
            long deadline = System.currentTimeMillis() + 30000L;
            long remaining = 30000L;
            try {
                while (!done[0] && remaining > 0) {
                    result.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Unless the reply got in first, done is still false
                // and a fresh timeout Result is returned.
                Thread.currentThread().interrupt();
            }
            if (!done[0]) {
                // A new Result is returned rather than the shared one, so a late reply writing
                // into result cannot change what the caller received.
                return new Result(0, "Timeout");
            }
        }
        return result;
    }
}
