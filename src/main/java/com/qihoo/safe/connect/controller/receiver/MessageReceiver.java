/*
 * Handles plain message events by verifying the session token again instead of querying stored
 * payloads; its queryType stays "base".
 */
package com.qihoo.safe.connect.controller.receiver;

import android.content.Context;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;

import qh.connect.adm.Adm;
import qh.connect.notification.Notification;

public class MessageReceiver extends ReceiverBase {

    public MessageReceiver(Context context, long defaultTimestamp) {
        super(context, defaultTimestamp);
    }

    @Override
    public ResponseCallback.Result buildRequest() {
        ResponseCallback.Result result = new ResponseCallback.Result();

        // The callback's result parameter shadows the outer local, so the returned Result keeps
        // the Result() defaults (code 0) whatever the outcome of the verification.
        AppState.getInstance().mainController.verifyToken(new ResponseCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Result result) {
                // On success it sends message 24585 to the UI handler, if one is present, and then
                // saves the profile.
                if (result.code == 1) {
                    if (AppState.getInstance().uiHandler != null) {
                        Message forceRefreshMsg = AppState.getInstance().uiHandler.obtainMessage(24585);
                        AppState.getInstance().uiHandler.sendMessage(forceRefreshMsg);
                    }

                    AppState.getInstance().mainController.saveProfile();
                }
            }
        });

        return result;
    }

    @Override
    public ResponseCallback.Result parseResponse(Adm.ServerMessage response) {
        // The server reply is not read, and parsing always reports success.
        ResponseCallback.Result result = new ResponseCallback.Result();
        result.code = 1;

        return result;
    }

    @Override
    public NotificationCompat.Builder buildNotification(Notification.Event event) {
        // No notification is built for these events.
        return null;
    }

}
