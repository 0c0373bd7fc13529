package com.qihoo.safe.connect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qihoo.safe.connect.util.PreferencesHelper;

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
    private static PushServer push;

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

    /** Runs the main looper (and the clock with it) until the condition holds, for up to 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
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
