/*
 * Exercises the profile screen reached from the main screen's settings page. Each test starts its
 * own AccountServer and stops it in a finally block. Opening the screen takes the same steps each
 * time: launch the app, switch the ViewPager to page 2, run the main looper, tap the user-info
 * row, and pick up the started activity with LoginActivityTest.next. Rows of the profile screen
 * are addressed by their index in its root LinearLayout, so the tests depend on that layout order.
 * Rows guarded by a password first pass through UserPasswordActivity, whose result is fed back to
 * the profile screen by hand.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.common.QihooEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ModifyProfileActivityTest {
    @Test
    public void editNameAndPictureFromTheSettings() throws Exception {
        AccountServer server = StandIns.start();
        try {
            StandIns.signIn(server);
            // Grants WRITE_EXTERNAL_STORAGE before the app starts.
            shadowOf(AppState.getInstance().application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity main = AppStart.launch();
            // Waits until mainController reports the signed-in state before the settings page is
            // used.
            StandIns.waitFor("the sign-in", AppState.getInstance().mainController::isLoggedIn);
            ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2, false);
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.settings_user_info).performClick();
            ModifyProfileActivity screen = LoginActivityTest.next(main, ModifyProfileActivity.class);
            // The first child of the content frame holds the rows: 0 picture, 1 name field, 2 an
            // outside log-in, 3 save button.
            LinearLayout root = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            // The name field starts with the account's current name.
            assertEquals("Owner", ((EditText) root.getChildAt(1)).getText().toString());

            root.getChildAt(2).performClick(); // Facebook: the stand-in fails the log-in
            shadowOf(Looper.getMainLooper()).idle();
            // A failed outside log-in shows the client-operation error as a toast once the main
            // looper has run.
            assertEquals(screen.getString(R.string.error_response_operate_client), ShadowToast.getTextOfLatestToast());

            ((EditText) root.getChildAt(1)).setText("Alice");
            // The picture row opens a dialog offering the gallery.
            root.getChildAt(0).performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            picker.findViewById(R.id.dialog_gallery_btn).performClick();
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            // Delivers a gallery pick as a content Uri; the screen must answer by starting a CROP
            // activity.
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
            Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals("com.android.camera.action.CROP", crop.getAction());
            Bitmap cropped = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            // The crop result carries a 64 by 64 bitmap in the "data" extra.
            shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

            ((Button) root.getChildAt(3)).performClick();
            StandIns.waitFor("the profile saved", () -> "Alice".equals(server.findAccount("86 13800000000").name));
            assertNotNull(server.findAccount("86 13800000000").pic);
        } finally {
            server.stop();
        }
    }

    /** Signed in as the owner, whose account has a password, with the profile screen open. */
    private static ModifyProfileActivity openWithPassword(AccountServer server) throws Exception {
        StandIns.signIn(server);
        // The password is set on the server after sign-in but before launch, so the profile loaded
        // at startup reports one.
        server.findAccount("86 13800000000").password = "Old-pass1";
        Activity main = AppStart.launch();
        // AppState.passwordSet turning true shows the profile has been loaded with the password.
        StandIns.waitFor("the profile", () -> AppState.getInstance().passwordSet);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.settings_user_info).performClick();
        return LoginActivityTest.next(main, ModifyProfileActivity.class);
    }

    /** Taps a row of the profile screen and passes the password check it asks for first. */
    private static void tapAndCheckPassword(ModifyProfileActivity screen, int row, String password) {
        LinearLayout root = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The guarded row starts UserPasswordActivity instead of its own screen.
        root.getChildAt(row).performClick();
        UserPasswordActivity check = LoginActivityTest.next(screen, UserPasswordActivity.class);
        ((EditText) check.findViewById(R.id.user_password_edit)).setText(password);
        check.findViewById(R.id.user_password_verify_btn).performClick();
        // The check screen finishes once the server accepts the password; only then are its result
        // code and Intent final.
        StandIns.waitFor("the password check", check::isFinishing);
        ShadowActivity checked = shadowOf(check);
        assertEquals(Activity.RESULT_OK, checked.getResultCode());
        // Hands the check's result back as Android would; the check's own Intent lets the shadow
        // find the request it answers.
        shadowOf(screen).receiveResult(check.getIntent(), checked.getResultCode(), checked.getResultIntent());
    }

    @Test
    public void changeThePasswordAfterCheckingTheOldOne() throws Exception {
        AccountServer server = StandIns.start();
        try {
            ModifyProfileActivity screen = openWithPassword(server);
            // Row 4 leads to the password change after the check.
            tapAndCheckPassword(screen, 4, "Old-pass1");
            SetupPasswordActivity setup = LoginActivityTest.next(screen, SetupPasswordActivity.class);
            ((EditText) setup.findViewById(R.id.setup_password_edit)).setText("Qw3rty!x9");
            ((EditText) setup.findViewById(R.id.setup_password_again_edit)).setText("Qw3rty!x9");
            setup.findViewById(R.id.setup_password_verify_btn).performClick();
            // Both fields carry the same new password; the wait ends when the server's account
            // holds it.
            StandIns.waitFor("the new password", () -> "Qw3rty!x9".equals(server.findAccount("86 13800000000").password));
        } finally {
            server.stop();
        }
    }

    @Test
    public void linkAnEmailAddressWithItsCode() throws Exception {
        AccountServer server = StandIns.start();
        try {
            ModifyProfileActivity screen = openWithPassword(server);
            // Row 6 leads to linking an email address after the check.
            tapAndCheckPassword(screen, 6, "Old-pass1");
            LoginActivity link = LoginActivityTest.next(screen, LoginActivity.class);
            ((QihooEditText) link.findViewById(R.id.email_edit)).setText("owner@example.com");
            link.findViewById(R.id.email_auth_login_btn).performClick();
            PasswordActivity code = LoginActivityTest.next(link, PasswordActivity.class);
            ((EditText) code.findViewById(R.id.user_password_edit)).setText("000000".equals(server.getConfirmationCode("owner@example.com")) ? "111111" : "000000");
            code.findViewById(R.id.user_password_verify_btn).performClick();
            // The wrong code must be refused with the verify-error toast.
            StandIns.waitFor("the refusal", () -> code.getString(R.string.sms_verify_error_message).equals(ShadowToast.getTextOfLatestToast()));
            ((EditText) code.findViewById(R.id.user_password_edit)).setText(server.getConfirmationCode("owner@example.com"));
            code.findViewById(R.id.user_password_verify_btn).performClick();
            StandIns.waitFor("the code screen closed", code::isFinishing);
            // The code screen's result is passed to the link screen, which must then finish with
            // RESULT_OK.
            shadowOf(link).receiveResult(code.getIntent(), shadowOf(code).getResultCode(), null);
            assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
            // The link screen's OK goes back to the profile screen; the server account already
            // holds the address at that point.
            shadowOf(screen).receiveResult(link.getIntent(), Activity.RESULT_OK, null);
            assertEquals("owner@example.com", server.findAccount("86 13800000000").email);
            // The local user info updates later, so it is polled.
            StandIns.waitFor("the profile shows it", () -> "owner@example.com".equals(AppState.getInstance().mainController.getUserInfo().getEmail()));
        } finally {
            server.stop();
        }
    }
}
