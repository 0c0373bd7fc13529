/*
 * Takes each pushed record from the push SDK and decodes it into a Notification.Event, filling
 * result.code while doing so. A record that yields an event goes to the scan controller's
 * handlePushEvent, with this service as the context.
 */
package com.qihoo.safe.connect.service;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo360.pushsdk.QPushService;
import com.qihoo360.pushsdk.network.message.MessageData;

import qh.connect.notification.Notification;

/**
 * The app's push service: each pushed record holds a Notification.Event, handed to the message
 * manager.
 */
public class PushMessageService extends QPushService {

    @Override
    public void onMessage(MessageData message) {
        ResponseCallback.Result result = new ResponseCallback.Result();
        // When parseEvent gives back null, the record is only logged with its id, app id and code,
        // and nothing else happens.
        Notification.Event event = ProtobufHelper.parseEvent(message.message, result);
        Logger.info("Connect.PushMessageService", "onMessage, id=" + message.messageId + ", appId=" + message.appId + ", code=" + result.code);
        if (event != null) {
            AppState.getInstance().scanController.handlePushEvent(this, event);
        }
    }
}
