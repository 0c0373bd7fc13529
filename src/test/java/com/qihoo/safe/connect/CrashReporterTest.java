/*
 * Follows a crash log through CrashReporter: after setEnabled(true, false), report writes one
 * crash-*.log holding a delimited CrashMessage with the stack trace and leaves it in place. After
 * setEnabled(true, true) with the server stopped, the file still stays; once the server is back, a
 * Wi-Fi-enabled broadcast gets it sent and deleted.
 */
package com.qihoo.safe.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.qihoo.safe.connect.controller.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

import qh.crashlog.Crachlog;
import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    /**
     * A crash is kept as crash-*.log; with the usability switch on it goes to the server and an OK reply deletes it;
     * one kept while the server was away goes when Wi-Fi comes on.
     */
    @Test
    public void crashLogIsSentAndDeletedOnlyWhileUsabilityIsOn() throws Exception {
        AccountServer server = StandIns.start();
        try {
            AppStart.launch();
            // The launch must have made the app's crash handler the process default before any
            // crash is simulated.
            assertSame(AppState.getInstance().crashHandler, Thread.getDefaultUncaughtExceptionHandler());
            // crashDir is a private static field, so reflection reads it; emptying the directory
            // makes the count of one below count only this test's log.
            Field field = CrashReporter.class.getDeclaredField("crashDir");
            field.setAccessible(true);
            File dir = (File) field.get(null);
            dir.mkdirs();
            for (File old : dir.listFiles()) {
                old.delete();
            }
            SettingsManager.Setting usability = AppState.getInstance().statusController
                    .getSetting(SettingsManager.AlertType.USABILITY_SWITCH);

            usability.setEnabled(true, false);
            CrashReporter.report(AppState.getInstance().application, new IllegalStateException("boom"));
            File[] logs = dir.listFiles();
            assertEquals(1, logs.length);
            assertTrue(logs[0].getName().matches("crash-[-0-9]+\\.log"));
            try (FileInputStream in = new FileInputStream(logs[0])) {
                assertTrue(Crachlog.CrashMessage.parseDelimitedFrom(in).getStackTrace().toStringUtf8().contains("boom"));
            }
            // The 300 ms pause gives any upload time to run; the file still existing shows nothing
            // was sent and deleted.
            Thread.sleep(300);
            assertTrue(logs[0].exists());

            usability.setEnabled(true, true);
            server.stop();
            // With the server stopped, this report call must not delete the kept log.
            CrashReporter.report(AppState.getInstance().application, null);
            Thread.sleep(300);
            assertTrue("kept while the server is away", logs[0].exists());
            server = StandIns.start();
            // The broadcast imitates Wi-Fi turning on, which makes the app try the kept log again;
            // waitFor polls because the upload is asynchronous.
            AppState.getInstance().application.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
            StandIns.waitFor("the crash log sent and deleted", () -> !logs[0].exists());
        } finally {
            // Stops whichever server is current, the restarted one on the normal path.
            server.stop();
        }
    }
}
