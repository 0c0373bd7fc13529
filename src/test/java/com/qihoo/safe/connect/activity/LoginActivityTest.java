/*
 * Covers three sign-in flows on the login screen, each against a fresh account server that is
 * created in setUp and stopped in tearDown. The helper next waits for an activity to start the
 * given class and builds it; enterCode uses it to reach the code screen and submit the code the
 * server issued for a contact. The first test signs up a new phone number and expects the password
 * setup screen. The second switches to email and signs in. The third opens login in association
 * mode to link an email to the signed-in account.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
        AppState.getInstance().passwordSet = false; // as in a new process: AppState outlives a test here
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the activity to start cls and builds it. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Each poll consumes one started intent, so activities started before cls are dropped; the
        // array lets the lambda keep the match.
        Intent[] next = new Intent[1];
        StandIns.waitFor(cls.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(cls.getName()));
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    /** Enters the code the stand-in sent to contact on the code screen that from opens. */
    static PasswordActivity enterCode(Activity from, AccountServer server, String contact) {
        // The contact must be written the way the server keys its codes: for phones, the country
        // code, a space, then the number.
        PasswordActivity code = next(from, PasswordActivity.class);
        ((EditText) code.findViewById(R.id.user_password_edit)).setText(server.getConfirmationCode(contact));
        code.findViewById(R.id.user_password_verify_btn).performClick();
        return code;
    }

    @Test
    public void aNewPhoneNumberSignsUpAndIsAskedForAPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.country_code_edit)).setText("86");
        ((QihooEditText) login.findViewById(R.id.phone_number_edit)).setText("13900000001");
        login.findViewById(R.id.number_auth_login_btn).performClick();
        PasswordActivity code = enterCode(login, server, "86 13900000001");
        StandIns.waitFor("the sign-in", AppState.getInstance().mainController::isLoggedIn);
        assertNotNull(server.findAccount("86 13900000001"));
        // The saved login name is the number without its country code.
        assertEquals("13900000001", AuthController.loadLoginName());
        // The new account has no password yet; setUp reset passwordSet so this screen is expected.
        assertNotNull(next(code, SetupPasswordActivity.class));
    }

    @Test
    public void switchToEmailAndSignIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The switch button sits inside the switch-to-email container, so it is looked up there.
        login.findViewById(R.id.login_switch_to_email).findViewById(R.id.login_switch_btn).performClick();
        // The email field may be missing or hidden until the switch has taken effect.
        StandIns.waitFor("the email form", () -> login.findViewById(R.id.email_edit) != null
                && login.findViewById(R.id.email_edit).isShown());
        ((QihooEditText) login.findViewById(R.id.email_edit)).setText("bob@example.com");
        login.findViewById(R.id.email_auth_login_btn).performClick();
        enterCode(login, server, "bob@example.com");
        StandIns.waitFor("the sign-in", AppState.getInstance().mainController::isLoggedIn);
        assertEquals("bob@example.com", AuthController.loadSecondType());
        assertFalse(AppState.getInstance().mainController.isDemoMode());
    }

    @Test
    public void linkAnEmailToTheSignedInAccount() {
        StandIns.signIn(server);
        // The server account's password is set so that it matches EXTRA_PASSWORD in the
        // association intent below.
        server.findAccount("86 13800000000").password = "owner1";
        Intent intent = new Intent().putExtra("EXTRA_ASSOCIATION_MODE", true).putExtra("EXTRA_PASSWORD", "owner1")
                .putExtra("extra_email", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((QihooEditText) login.findViewById(R.id.email_edit)).setText("owner@example.com");
        login.findViewById(R.id.email_auth_login_btn).performClick();
        PasswordActivity code = enterCode(login, server, "owner@example.com");
        // The code screen finishes itself once the link is done.
        StandIns.waitFor("the link", code::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
        // Both contacts resolving to the same account object shows that the email was linked
        // rather than given a new account.
        assertEquals(server.findAccount("86 13800000000"), server.findAccount("owner@example.com"));
    }
}
