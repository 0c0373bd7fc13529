/*
 * Confirms a code that attaches a new phone number or email to the signed-in account. It uses the
 * user token from the main controller plus the contact in its credentials. The AuthType picks
 * which set request is built and which success reply type counts. The calling thread then blocks
 * for up to 30 seconds on the Result's monitor while the reply callback fills the Result and sets
 * the done flag. A server token from a successful reply is stored with setToken.
 */
package com.qihoo.safe.connect.controller.auth;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.AuthController;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import qh.connect.adm.Adm;

public class VerificationCodeForAssociation extends Authenticator {
    private final String tag = "Connect.VerificationCodeForAssociation";

    public VerificationCodeForAssociation(AuthCredentials credentials) {
        super(credentials);
    }

    public boolean requiresCredentials() {
        return true;
    }

    public Result authenticate(String psw) {
        final Result result = new Result(0, "Timeout");
        // Read and written only under the result lock. The waiter checks it before each wait, so a
        // reply that arrives early is not missed.
        final boolean[] done = {false};
        // credentials must be non-null here, since toString is called on it directly.
        Logger.debug(tag, credentials.toString());
        Adm.ClientMessage msg = null;
        // Only AUTH_BY_PHONE and AUTH_BY_EMAIL build a request; any other type leaves msg null.
        switch(credentials.getAuthType()) {
            case AUTH_BY_PHONE:
                msg = ProtobufHelper.buildSetPhoneNumberRequest(AppState.getInstance().mainController.getUserToken(), credentials.getCountryCode(), credentials.getPhoneNumber(), psw);
                break;
            case AUTH_BY_EMAIL:
                msg = ProtobufHelper.buildSetEmailRequest(AppState.getInstance().mainController.getUserToken(), credentials.getEmail(), psw);
                break;
        }

        RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
            public void onResponse(byte[] resp) {
                synchronized (result) {
                if (resp == null) {
                    result.code = 0;
                    result.message = AppState.getInstance().application.getString(R.string.error_response_network);
                    result.payload = true;
                    Logger.warn(tag, "onVerify(), null response");
                } else {
                    Adm.ServerMessage serverMsg = ProtobufHelper.parseServerMessage(resp, Adm.ServerMessage.Type.ACCOUNT_PROFILE, result);
                    if (result.code == 1) {
                        // The reply type must match the AuthType that was requested: SET_EMAIL_OK
                        // received for a phone request falls through to the failure branch.
                        if ((credentials.getAuthType() == AuthController.AuthType.AUTH_BY_PHONE) && (serverMsg.getAccountProfileCtx().getType() == Adm.ServerMessage.AccountProfileContext.Type.SET_PHONE_NUMBER_OK)) {
                            result.code = 1;
                            if (serverMsg.getAccountProfileCtx().getToken() != null) {
                                setToken(serverMsg.getAccountProfileCtx().getToken());
                            }
                        } else if ((credentials.getAuthType() == AuthController.AuthType.AUTH_BY_EMAIL) && (serverMsg.getAccountProfileCtx().getType() == Adm.ServerMessage.AccountProfileContext.Type.SET_EMAIL_OK)) {
                            result.code = 1;
                            if (serverMsg.getAccountProfileCtx().getToken() != null) {
                                setToken(serverMsg.getAccountProfileCtx().getToken());
                            }
                        } else {
                            result.code = 0;
                            // The server's reply type goes into payload so the caller can tell
                            // failures apart; the code screen shows the wrong-code message, as for
                            // a sign-in code.
                            result.payload = serverMsg.getAccountProfileCtx().getType();
                            result.message = AppState.getInstance().application.getString(R.string.sms_verify_error_message);

                            Logger.warn(tag, "onVerify(), Response: " + serverMsg.getAccountProfileCtx().getType());
                        }
                    }
                }

                // done is set and notify called under the lock for every reply, null or not.
                done[0] = true;
                result.notify();
                }
            }
        });
        // Block until the response arrives or the timeout expires.
        synchronized(result) {
            try {
                long deadline = System.currentTimeMillis() + 30000;
                long remaining = 30000;
                // Each wait covers only the time left to the deadline; after a wakeup at 25
                // seconds, only 5000 ms remain. If done is still false at the end, the Result
                // still holds its initial code 0 "Timeout".
                while (!done[0] && remaining > 0) {
                    result.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            }
            catch (InterruptedException ex) {
                // Restores the interrupt flag and returns whatever the Result holds at that point.
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }
}
