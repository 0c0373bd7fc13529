/*
 * Checks that logging out from the main screen's options menu clears the saved sign-in and sends
 * the user back to login. The test signs in against a fresh account server, launches the app and
 * waits until PC 100001 is known. It then picks the logout menu item and confirms the dialog.
 * While waiting, it gathers every activity the main screen starts and checks that both the login
 * and connect screens opened. Finally it asserts that the token, login name and password flag are
 * reset, and it stops the server in a finally block.
 */
package com.qihoo.safe.connect;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.safe.connect.activity.LoginActivity;
import com.qihoo.safe.connect.controller.AuthController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Test
    public void logoutClearsTheAccountAndOpensTheLogin() throws Exception {
        AccountServer server = StandIns.start();
        try {
            StandIns.signIn(server);
            Activity main = AppStart.launch();
            StandIns.waitFor("the PCs", () -> AppState.getInstance().deviceManager.getDevice("100001") != null);
            AppState.getInstance().passwordSet = true; // as SetupPasswordActivity records it for this account
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
            // Logout asks for confirmation first, so nothing happens until the dialog's positive
            // button is clicked.
            ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_dialog_positive_btn).performClick();
            List<String> started = new ArrayList<>();
            StandIns.waitFor("the login screen", () -> {
                // getNextStartedActivity removes each intent it returns, so every intent is
                // drained into started on each poll. Without this, the ConnectActivity check below
                // could not see intents consumed while waiting.
                for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                    started.add(i.getComponent().getClassName());
                }
                return started.contains(LoginActivity.class.getName());
            });
            // The connect screen is expected alongside login; because started holds every intent
            // seen during the wait, the order they arrived in does not matter.
            assertTrue(started.contains(ConnectActivity.class.getName()));
            AuthController auth = AppState.getInstance().mainController;
            assertNull(auth.getUserToken());
            assertNull(AuthController.loadLoginName());
            assertTrue(AppState.getInstance().mainController.isUnauthenticated());
            assertFalse("the next account is asked for its own password", AppState.getInstance().passwordSet);
        } finally {
            server.stop();
        }
    }
}
