/*
 * Re-checks the password of the account already signed in. The account is identified by the user
 * token stored in the main controller rather than by credentials, so the constructor passes null.
 * It sends the request, then blocks on the Result's monitor for up to 30 seconds while the reply
 * callback fills in the code and message. No token is stored on success.
 */
package com.qihoo.safe.connect.controller.auth;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import qh.connect.adm.Adm;

public class UserPasswordVerification extends Authenticator{
	private final String tag = "Connect.UserPasswordVerification";

	public UserPasswordVerification() {
		super(null);
	}

	public boolean requiresCredentials() {
		return true;
	}

	public Result authenticate(String psw) {
		final Result result = new Result(0, "Timeout");
		// Set under the result lock by the callback. The waiter checks it first, so it does not
		// wait for a reply that came before the wait.
		final boolean[] replied = new boolean[1];
		Adm.ClientMessage msg = ProtobufHelper.buildVerifyAccountPasswordRequest(AppState.getInstance().mainController.getUserToken(), psw);
		RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
			public void onResponse(byte[] resp) {
				if(resp == null) {
					result.code = 0;
					result.message = AppState.getInstance().application.getString(R.string.error_response_network);
					// A payload of true marks a missing response, which VerifyPasswordTask reports
					// as a network error.
					result.payload = true;
					Logger.warn(tag, "onVerify(), null response");
				}
				else {
					Adm.ServerMessage serverMsg = ProtobufHelper.parseServerMessage(resp, Adm.ServerMessage.Type.ACCOUNT_PROFILE, result);
					if(result.code == 1) {
						// VERIFY_PASSWORD_OK keeps code 1. The other two branches set code 0, with
						// either the wrong-password message or the generic response message.
						if(serverMsg.getAccountProfileCtx().getType() == Adm.ServerMessage.AccountProfileContext.Type.VERIFY_PASSWORD_OK) {
							result.code = 1;
						}
						else if(serverMsg.getAccountProfileCtx().getType() == Adm.ServerMessage.AccountProfileContext.Type.VERIFY_PASSWORD_FAILED) {
							result.code = 0;
							result.message = AppState.getInstance().application.getString(R.string.user_password_verify_error_message);
						}
						else {
							result.code = 0;
							result.message = AppState.getInstance().application.getString(R.string.response_error);
							Logger.warn(tag, "onVerify(), Response: " + serverMsg.getAccountProfileCtx().getType());
						}
					}
				}

				synchronized(result) {
					replied[0] = true;
					result.notify();
				}
			}
		});
		// Block until the response arrives or the timeout expires.
		synchronized(result) {
			try {
				if(!replied[0]) {
					// Waits once, for up to 30000 ms. Whatever result holds after that is
					// returned; if nothing arrived, that is still the initial code 0 "Timeout".
					result.wait(30000);
				}
			}
			catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		return result;
	}
}
