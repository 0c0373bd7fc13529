package com.qihoo.safe.connect.controller;

import static com.qihoo.safe.connect.activity.AboutActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.activity.LoginActivity;
import com.qihoo.safe.connect.activity.PasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    /** The code in the SMS the server sends fills the code screen's field, and it signs in. */
    @Test
    public void smsCodeFillsTheCodeScreen() throws Exception {
        AccountServer server = StandIns.start();
        try {
            Activity main = AppStart.launch();
            tap(main.findViewById(R.id.main_demo_warning_layout));
            Activity login = Robolectric.buildActivity(LoginActivity.class, next(main, LoginActivity.class)).setup().get();
            ((EditText) login.findViewById(R.id.country_code_edit)).setText("86");
            ((com.qihoo.safe.connect.common.QihooEditText) login.findViewById(R.id.phone_number_edit)).setText("13800000000");
            login.findViewById(R.id.number_auth_login_btn).performClick();
            Activity code = Robolectric.buildActivity(PasswordActivity.class, next(login, PasswordActivity.class)).setup().get();

            String sent = server.getConfirmationCode("86 13800000000");
            Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                    .putExtra("pdus", new Object[] {pdu(code.getString(R.string.sms_verification_code_content) + " " + sent)});
            code.sendBroadcast(sms);
            StandIns.waitFor("the code in the field", () ->
                    sent.equals(((EditText) code.findViewById(R.id.user_password_edit)).getText().toString()));
            code.findViewById(R.id.user_password_verify_btn).performClick();
            StandIns.waitFor("the sign-in", () -> AppState.getInstance().mainController.isLoggedIn());
        } finally {
            server.stop();
        }
    }

    private static Intent next(Activity from, Class<?> cls) {
        Intent[] next = new Intent[1];
        StandIns.waitFor(cls.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(cls.getName()));
        return next[0];
    }

    /** A GSM SMS-DELIVER PDU from "1065" with the text in UCS-2. */
    private static byte[] pdu(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x01, 0x56, 0x00, 0x08,
                0x61, 0x10, 0x01, 0x21, 0x43, 0x65, 0x00, (byte) body.length}, 0, 16);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
