package com.qihoo.safe.connect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.qihoo.safe.connect.activity.LoginActivity;
import com.qihoo.safe.connect.activity.PasswordActivity;
import com.qihoo.safe.connect.common.QihooEditText;
import com.qihoo.safe.connect.provider.ProfileProvider;

import com.qihoo.safe.connect.util.PreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.AccountServer;
import standin.PushServer;

/**
 * Test helper: the stand-in servers from stubs/ for one test, with the app pointed at them
 * through its server setting, and a wait that keeps the main looper running.
 */
public final class StandIns {
    /** One push server a JVM: its server list is served on the fixed port of its setting. */
    public static PushServer push;

    private StandIns() {
    }

    /** A fresh account server with the shipped set-up; the caller stops it. */
    public static AccountServer start() throws IOException {
        if (push == null) {
            push = PushServer.start(0);
        }
        AccountServer server = AccountServer.start(0);
        server.loadSetup("stubs/standin/standin.properties");
        server.setPushServer(push);
        server.setPushAppId(2001);
        PreferencesHelper.putConnectString(RuntimeEnvironment.getApplication(), "pref_k_server_url",
                server.getBaseUrl());
        return server;
    }

    /**
     * Signs the app in as the set-up's owner (86 13800000000) as a person does: the phone sign-in
     * screen (account status query, confirmation code request), then the code screen with the code
     * the stand-in sent. Returns when the login has completed: the token and the account are saved,
     * demo mode is off. Returns the code screen's activity (finished).
     */
    public static Activity signIn(AccountServer server) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.country_code_edit)).setText("86");
        ((QihooEditText) login.findViewById(R.id.phone_number_edit)).setText("13800000000");
        login.findViewById(R.id.number_auth_login_btn).performClick();
        Intent[] next = new Intent[1];
        waitFor("the confirmation code screen",
                () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                        && PasswordActivity.class.getName().equals(next[0].getComponent().getClassName()));
        PasswordActivity code = Robolectric.buildActivity(PasswordActivity.class, next[0]).setup().get();
        ((EditText) code.findViewById(R.id.user_password_edit)).setText(server.getConfirmationCode("86 13800000000"));
        code.findViewById(R.id.user_password_verify_btn).performClick();
        waitFor("the sign-in", () -> AppState.getInstance().mainController.isLoggedIn());
        waitFor("the saved profile", () -> {
            try (Cursor c = login.getContentResolver().query(ProfileProvider.ProfileColumns.contentUri,
                    null, "token IS NOT NULL", null, null)) {
                return c.getCount() > 0;
            }
        });
        return code;
    }

    /**
     * Runs the program (the main looper, the clock, and the services it asks for) until the
     * condition holds, for up to 60 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            AppStart.startServices();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
