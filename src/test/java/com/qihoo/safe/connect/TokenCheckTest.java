/*
 * Checks how the app reacts to the server when a signed-in session resumes. Each test signs in
 * against a fresh account server, then changes either server state or the local token and
 * relaunches with AppStart.launch. It then waits for one outcome: an upgrade dialog, a return to
 * the login screen, or a renewed token. The server is stopped in each finally block.
 */
package com.qihoo.safe.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.qihoo.safe.connect.activity.LoginActivity;
import com.qihoo.safe.connect.controller.AuthController;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class TokenCheckTest {
    @Test
    public void resumeShowsTheOptionalUpgrade() throws Exception {
        AccountServer server = StandIns.start();
        try {
            StandIns.signIn(server);
            // The setting changes only after signIn, so it is met by the launch that follows.
            server.setUpgrade(1);
            AppStart.launch();
            // The dialog appears after asynchronous work, so the looper is run until the latest
            // dialog exists and is showing.
            StandIns.waitFor("the upgrade dialog", () -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing();
            });
            TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_dialog_content);
            // The expected text comes from the string resource, so the test holds whatever the
            // localized wording is.
            assertEquals(content.getContext().getString(R.string.error_client_upgrade_required), content.getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusedTokenOnResumeLogsOut() throws Exception {
        AccountServer server = StandIns.start();
        try {
            StandIns.signIn(server);
            // A token value the server never issued, so the resume-time check is refused.
            AppState.getInstance().mainController.setUserToken("expired");
            Activity activity = AppStart.launch();
            // Each poll consumes one started intent; the wait ends on the first one that names
            // LoginActivity.
            StandIns.waitFor("the login screen", () -> {
                Intent i = shadowOf(activity).getNextStartedActivity();
                return i != null && i.getComponent().getClassName().equals(LoginActivity.class.getName());
            });
            // The refusal logs the user out, which also clears the saved login name.
            assertNull(AuthController.loadLoginName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anOldTokenIsRenewedOnResumeAndUsedAfterwards() throws Exception {
        AccountServer server = StandIns.start();
        try {
            StandIns.signIn(server);
            // A renewal period of 0 ms makes the token just issued count as old at once.
            server.setRenewAfterMillis(0);
            AuthController auth = AppState.getInstance().mainController;
            // The token is captured before launch; a change from this value is the sign that
            // renewal happened.
            String old = auth.getUserToken();
            AppStart.launch();
            StandIns.waitFor("the renewal", () -> !old.equals(auth.getUserToken()));
            // The profile reload that follows carries the new token: the server has dropped the old one.
            ResponseCallback.Result result = auth.fetchAccountProfileSync();
            assertEquals(1, result.code);
            assertTrue(auth.isLoggedIn());
        } finally {
            server.stop();
        }
    }
}
