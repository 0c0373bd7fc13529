/*
 * Drives the password screen, reached through LoginActivity, against an AccountServer started for
 * each test and stopped after it. passwordScreen enters a registered number and returns the
 * UserPasswordActivity that login opens. verify types a password and presses the verify button,
 * and waitForDialog blocks until a dialog is on screen. The tests chain these helpers to cover a
 * wrong and then a right password, the forgot-password path through a code sign-in, and the
 * recheck mode in which the screen hands the password back as its result.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.common.QihooEditText;
import com.qihoo.safe.connect.controller.AuthController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class UserPasswordActivityTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
        // Registers number 13900000002 under country code 86 with password secret1, the pair the
        // first two tests sign in with.
        server.addAccount("86", "13900000002", null, "secret1", "Pat");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a new LoginActivity, fills in the registered country code and number, and presses the
     * number login button; LoginActivityTest.next returns the activity that this click starts.
     */
    private UserPasswordActivity passwordScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.country_code_edit)).setText("86");
        ((QihooEditText) login.findViewById(R.id.phone_number_edit)).setText("13900000002");
        login.findViewById(R.id.number_auth_login_btn).performClick();
        return LoginActivityTest.next(login, UserPasswordActivity.class);
    }

    private static void verify(Activity screen, String password) {
        ((EditText) screen.findViewById(R.id.user_password_edit)).setText(password);
        screen.findViewById(R.id.user_password_verify_btn).performClick();
    }

    private static Dialog waitForDialog() {
        // Both checks are needed because the latest dialog may be an earlier one that was already
        // dismissed, so only a dialog that is still showing counts.
        StandIns.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void signInWithThePassword() {
        UserPasswordActivity screen = passwordScreen();
        // A wrong password has to bring up an error dialog, and confirming that dialog should
        // empty the field before the right password is tried.
        verify(screen, "wrong");
        waitForDialog().findViewById(R.id.qihoo_dialog_positive_btn).performClick();
        // Waiting here fixes the order of steps: the second password is typed only after the field
        // has been emptied, so the clearing cannot wipe it.
        StandIns.waitFor("the field cleared", () -> ((EditText) screen.findViewById(R.id.user_password_edit)).length() == 0);
        verify(screen, "secret1");
        StandIns.waitFor("the sign-in", AppState.getInstance().mainController::isLoggedIn);
        assertEquals("13900000002", AuthController.loadLoginName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forgotPasswordSignsInByCodeAndAsksForANewPassword() {
        UserPasswordActivity screen = passwordScreen();
        // Forgot password asks for confirmation first; its positive button moves on to a code
        // sign-in for the same number, which enterCode completes with the code the server sent.
        screen.findViewById(R.id.forget_password_btn).performClick();
        waitForDialog().findViewById(R.id.qihoo_dialog_positive_btn).performClick();
        PasswordActivity code = LoginActivityTest.enterCode(screen, server, "86 13900000002");
        StandIns.waitFor("the sign-in", AppState.getInstance().mainController::isLoggedIn);
        // After a sign-in by code, the app goes on to SetupPasswordActivity so the user can choose
        // a new password.
        assertEquals(SetupPasswordActivity.class, LoginActivityTest.next(code, SetupPasswordActivity.class).getClass());
    }

    @Test
    public void recheckThePassword() {
        // Recheck mode is tested for a signed-in owner: StandIns.signIn signs in account 86
        // 13800000000, and that account's password is then set so the check has a known value.
        StandIns.signIn(server);
        server.findAccount("86 13800000000").password = "owner1";
        // The extra_verify_password extra puts the screen into recheck mode, in which it finishes
        // with a result instead of signing in.
        Intent intent = new Intent().putExtra("extra_verify_password", true);
        UserPasswordActivity screen = Robolectric.buildActivity(UserPasswordActivity.class, intent).setup().get();
        verify(screen, "owner1");
        StandIns.waitFor("the result", screen::isFinishing);
        // RESULT_OK together with the typed password under EXTRA_PASSWORD is what a caller of
        // recheck mode reads back.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("owner1", shadowOf(screen).getResultIntent().getStringExtra("EXTRA_PASSWORD"));
    }
}
