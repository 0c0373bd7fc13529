package com.qihoo.safe.connect;

import static org.junit.Assert.assertEquals;

import com.qihoo.safe.connect.controller.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    @Test
    public void aCrashIsKeptAndSentOnlyWithTheUsabilitySwitchOn() throws Exception {
        AccountServer server = StandIns.start();
        try {
            Field field = CrashReporter.class.getDeclaredField("crashDir");
            field.setAccessible(true);
            File dir = (File) field.get(null);
            dir.mkdirs(); // made once a JVM; this test's storage may be new
            for (File f : dir.listFiles()) {
                f.delete();
            }
            SettingsManager.Setting usability = AppState.getInstance().statusController
                    .getSetting(SettingsManager.AlertType.USABILITY_SWITCH);
            usability.setEnabled(false, false);
            CrashReporter.report(AppState.getInstance().application, new IllegalStateException("boom"));
            assertEquals(1, dir.listFiles().length);

            usability.setEnabled(false, true);
            CrashReporter.report(AppState.getInstance().application, null);
            StandIns.waitFor("the crash log sent", () -> dir.listFiles().length == 0);
        } finally {
            server.stop();
        }
    }
}
