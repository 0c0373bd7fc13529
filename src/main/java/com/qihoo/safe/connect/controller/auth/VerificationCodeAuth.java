/*
 * Checks a confirmation code sent to the contact in its credentials, and stores the server's token
 * on CONFIRMATION_VERIFY_OK. The caller blocks for up to 30 seconds while the reply callback and
 * the waiting thread share the Result and a done flag under the Result's monitor. Once the wait
 * ends, done is forced to true, so a reply that arrives later is ignored.
 */
package com.qihoo.safe.connect.controller.auth;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import qh.connect.adm.Adm;

public class VerificationCodeAuth extends Authenticator{
	private final String tag = "Connect.VerificationCodeAuth";

	public VerificationCodeAuth(AuthCredentials credentials) {
		super(credentials);
	}

	public boolean requiresCredentials() {
		return true;
	}

	public Result authenticate(String psw) {
		final Result result = new Result(0, "Timeout");
		final boolean[] done = new boolean[1];
		// String.valueOf prints "null" instead of throwing when credentials is null.
		Logger.debug(tag, String.valueOf(credentials));
		Adm.ClientMessage msg = ProtobufHelper.buildVerifyConfirmationCodeRequest(credentials, psw);
		RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
			public void onResponse(byte[] resp) {
				synchronized(result) {
				// done is set by the waiter once its wait ends, so a late reply leaves unchanged
				// the Result the caller already holds.
				if(done[0]) {
					return;
				}
				if(resp == null) {
					result.code = 0;
					result.message = AppState.getInstance().application.getString(R.string.error_response_network);
					result.payload = true;
					Logger.warn(tag, "onVerify(), null response");
				}
				else {
					Adm.ServerMessage serverMsg = ProtobufHelper.parseServerMessage(resp, Adm.ServerMessage.Type.REGISTRATION, result);
					if(result.code == 1) {
						if(serverMsg.getRegistrationCtx().getType() == Adm.ServerMessage.RegistrationContext.Type.CONFIRMATION_VERIFY_OK) {
							result.code = 1;
							if(serverMsg.getRegistrationCtx().getToken() != null) {
								setToken(serverMsg.getRegistrationCtx().getToken());
							}
						}
						else {
							// Any reply type other than CONFIRMATION_VERIFY_OK is reported with
							// the wrong-code message.
							result.code = 0;
							result.message = AppState.getInstance().application.getString(R.string.sms_verify_error_message);
							Logger.warn(tag, "onVerify(), Response: " + serverMsg.getRegistrationCtx().getType());
						}
					}
				}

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
				// After each wakeup it waits only for the time left to the deadline; a wakeup
				// after 10 seconds leaves 20000 ms.
				while(!done[0] && remaining > 0) {
					result.wait(remaining);
					remaining = deadline - System.currentTimeMillis();
				}
			}
			catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			// Marks the exchange closed, whether the reply came, the deadline passed or the thread
			// was interrupted.
			done[0] = true;
		}
		return result;
	}
}
