/*
 * Checks the screen that sets a password for a signed-in account, opened with key_block_back set.
 * A weak password shows the rule and locks the confirmation field; a strong one, typed twice, is
 * stored on the server. Leaving with back instead signs the user out, so the next launch goes to
 * LoginActivity.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.controller.AuthController;
import com.qihoo.safe.connect.util.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SetupPasswordActivityTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
        // The account must be signed in before the screen opens, since the password is set on that
        // account.
        StandIns.signIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SetupPasswordActivity open() {
        // The screen is opened with key_block_back set to true.
        Intent intent = new Intent().putExtra("key_block_back", true);
        return Robolectric.buildActivity(SetupPasswordActivity.class, intent).setup().get();
    }

    @Test
    public void aWeakPasswordIsRefusedAndAStrongOneIsSet() {
        SetupPasswordActivity screen = open();
        EditText password = screen.findViewById(R.id.setup_password_edit);
        EditText again = screen.findViewById(R.id.setup_password_again_edit);
        password.setText("12345678");
        // An all-digit sequence shows the invalid-sequence rule and keeps the confirmation field
        // disabled.
        assertEquals(screen.getString(R.string.qihoo_account_message_password_invalid_sequence),
                ((TextView) screen.findViewById(R.id.setup_password_rule)).getText().toString());
        assertFalse(again.isEnabled());
        password.setText("Qw3rty!x9");
        assertTrue(again.isEnabled());
        password.setText(""); // clearing the password locks its confirmation again
        assertFalse(again.isEnabled());
        password.setText("Qw3rty!x9");
        again.setText("Qw3rty!x9");
        screen.findViewById(R.id.setup_password_verify_btn).performClick();
        // The screen finishes once the server accepts the password, which is then checked on the
        // account.
        StandIns.waitFor("the password set", screen::isFinishing);
        assertEquals("Qw3rty!x9", server.findAccount("86 13800000000").password);
        // Passing true as the default means a missing preference would fail this check; only a
        // stored false passes.
        assertFalse(PreferencesHelper.getConnectBoolean(screen, "pref_k_force_logout", true));
    }

    @Test
    public void leavingWithoutAPasswordLogsOut() throws Exception {
        SetupPasswordActivity screen = open();
        screen.onBackPressed();
        // Two back presses finish the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        Activity main = AppStart.launch();
        // The relaunched main screen must start LoginActivity, which is polled since it happens
        // after startup work.
        StandIns.waitFor("the login screen", () -> {
            Intent i = shadowOf(main).getNextStartedActivity();
            return i != null && LoginActivity.class.getName().equals(i.getComponent().getClassName());
        });
        // No login name remains saved once the user has left without a password.
        assertNull(AuthController.loadLoginName());
    }
}
