/*
 * Covers the code entry screen reached by signing in with a phone number. setUp starts an
 * AccountServer, fills country code and number on LoginActivity, taps the login button, and keeps
 * the PasswordActivity that opens. The tests fill the code from an incoming SMS broadcast, and
 * refuse a wrong code before signing in with a code sent again after the wait.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.common.QihooEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {
    private AccountServer server;
    private PasswordActivity code;

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.country_code_edit)).setText("86");
        ((QihooEditText) login.findViewById(R.id.phone_number_edit)).setText("13800000000");
        login.findViewById(R.id.number_auth_login_btn).performClick();
        // LoginActivityTest.next picks up the PasswordActivity started by the login tap.
        code = LoginActivityTest.next(login, PasswordActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    private static byte[] smsPdu(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // UTF-16BE gives two bytes per character, so a body of n characters takes 2n bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x61, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00};
        pdu.write(head, 0, head.length);
        // The body length in bytes goes in one byte, and write(int) keeps only the low 8 bits, so
        // the body must stay within 255 bytes, i.e. 127 characters.
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    @Test
    public void aCodeArrivingBySmsIsFilledIn() {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu(code.getString(R.string.sms_verification_code_content) + " 482913")});
        code.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        // After the main looper runs the receiver, the field holds only the six digits.
        assertEquals("482913", ((EditText) code.findViewById(R.id.user_password_edit)).getText().toString());
    }

    @Test
    public void aWrongCodeIsRefusedAndANewCodeSignsIn() {
        EditText field = code.findViewById(R.id.user_password_edit);
        String first = server.getConfirmationCode("86 13800000000");
        // Picks a code sure to be wrong: "111111" if the server's code is "000000", otherwise
        // "000000".
        field.setText(first.equals("000000") ? "111111" : "000000");
        code.findViewById(R.id.user_password_verify_btn).performClick();
        // A refused code clears the field, and the user stays signed out.
        StandIns.waitFor("the field cleared", () -> field.length() == 0);
        assertFalse(AppState.getInstance().mainController.isLoggedIn());

        assertFalse(code.findViewById(R.id.forget_password_btn).isEnabled());
        // The resend button stays disabled during a countdown; moving the looper clock 61 s ahead
        // must enable it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(code.findViewById(R.id.forget_password_btn).isEnabled());
        code.findViewById(R.id.forget_password_btn).performClick();
        // A resend must replace the server's code and restart the countdown, disabling the button
        // again.
        StandIns.waitFor("a new code", () -> !first.equals(server.getConfirmationCode("86 13800000000")));
        StandIns.waitFor("the wait again", () -> !code.findViewById(R.id.forget_password_btn).isEnabled());
        field.setText(server.getConfirmationCode("86 13800000000"));
        code.findViewById(R.id.user_password_verify_btn).performClick();
        StandIns.waitFor("the sign-in", AppState.getInstance().mainController::isLoggedIn);
        // The new code signs in and leaves a user token in mainController.
        assertNotEquals(null, AppState.getInstance().mainController.getUserToken());
    }
}
