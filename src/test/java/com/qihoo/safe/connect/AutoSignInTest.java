package com.qihoo.safe.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.qihoo.safe.connect.controller.AuthController;
import com.qihoo360.pushsdk.support.PushToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AutoSignInTest {
    @Test
    public void savedAccountSignsInOnStart() throws Exception {
        AccountServer server = StandIns.start();
        try {
            StandIns.signIn(server);
            // The next start of the app: a fresh controller with the saved account.
            AppState.getInstance().mainController = new AuthController();
            Activity activity = AppStart.launch();
            AuthController auth = AppState.getInstance().mainController;
            // Waits instead of asserting because the sign-in and the token upload finish
            // asynchronously; the token is compared on the account the server finds by that phone
            // number.
            StandIns.waitFor("the automatic sign-in", auth::isLoggedIn);
            String pushToken = PushToken.get(activity);
            StandIns.waitFor("the push token", () -> pushToken.equals(server.findAccount("86 13800000000").pushToken));
            assertFalse(auth.isDemoMode());
            assertEquals("Owner", auth.getUserInfo().getToken());
        } finally {
            server.stop();
        }
    }
}
