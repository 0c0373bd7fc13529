package com.qihoo.safe.connect.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.google.android.gms.analytics.Tracker;
import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest {
    @Test
    public void screensAreTrackedOnlyWhileTheUsabilitySwitchIsOn() throws Exception {
        Field field = AnalyticsReporter.class.getDeclaredField("tracker");
        field.setAccessible(true);
        Tracker tracker = (Tracker) field.get(AppState.getInstance().pushController);
        AppStart.launch();
        boolean devices = false;
        for (Map<String, String> hit : tracker.getHits()) {
            devices |= "Screen_DevicesList".equals(hit.get("&cd"));
        }
        assertTrue(devices);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CheckBox usability = login.findViewById(R.id.login_usability_program_check);
        assertTrue(usability.isChecked());
        usability.performClick();
        int before = tracker.getHits().size();
        Robolectric.buildActivity(LoginActivity.class).setup(); // its screen view is not sent
        assertEquals(before, tracker.getHits().size());
    }
}
