package com.qihoo.safe.connect;

import android.app.Activity;

import qh.connect.notification.Notification;
import standin.AccountServer;
import standin.PushServer;

/**
 * Test helper: the app started from its launcher, signed in as the set-up's owner, its PCs synced,
 * and the push service the start runs bound to the push stand-in, so that the PC's alerts arrive.
 */
public final class SignedIn {
    private SignedIn() {
    }

    /** Returns the launcher activity once the first push has reached the app. */
    public static Activity start(AccountServer server) throws Exception {
        Activity main = AppStart.launch();
        StandIns.signIn(server);
        StandIns.waitFor("the PCs", () -> AppState.getInstance().deviceManager.getDevice("100001") != null);
        push(server, Notification.Event.newBuilder().setType(Notification.Event.Type.TS_DEVICE_INFO)
                .setTimeStamp(System.currentTimeMillis()).setTsDeviceCtx(Notification.Event.TsDeviceContext.newBuilder()
                        .setType(Notification.Event.TsDeviceContext.Type.ONLINE).setTsDeviceId(100001)).build());
        return main;
    }

    /** Pushes an event to the owner's phone as the server does, once the app's push client has bound. */
    public static void push(AccountServer server, Notification.Event event) {
        PushServer push = StandIns.push;
        String token = server.findAccount("86 13800000000").pushToken;
        StandIns.waitFor("the push channel", () -> push.push(token, 2001, event.toByteArray()));
    }
}
