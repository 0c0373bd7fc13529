/*
 * Checks that PushMessageService's lifetime controls its push connection: after create() the push
 * client binds with the app's push token, and after destroy() that binding ends.
 */
package com.qihoo.safe.connect.service;

import com.qihoo.safe.connect.StandIns;
import com.qihoo360.pushsdk.support.PushToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageServiceTest {
    @Test
    public void aStoppedPushServiceClosesItsConnection() throws Exception {
        AccountServer server = StandIns.start();
        try {
            // Android creates the service for startService and destroys it for stopService.
            ServiceController<PushMessageService> service = Robolectric.buildService(PushMessageService.class).create();
            // The token is read from the application so both waits can ask StandIns.push about
            // this app's binding alone.
            String token = PushToken.get(RuntimeEnvironment.getApplication());
            StandIns.waitFor("the push client's bind", () -> StandIns.push.isBound(token));
            // Only destroy() is called between the two waits, so the unbinding can be tied to the
            // service's teardown.
            service.destroy();
            StandIns.waitFor("the push connection's end", () -> !StandIns.push.isBound(token));
        } finally {
            // The server is stopped in finally, so a failed wait does not leave it running for
            // later tests.
            server.stop();
        }
    }
}
