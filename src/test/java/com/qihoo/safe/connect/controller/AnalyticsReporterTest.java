/*
 * Checks that analytics hits reach the tracker while the usability setting is on and stop once it
 * is turned off. The tracker is read by reflection from pushController. Each step compares the
 * newest hit's fields: &t and &cd for a screen view, &ec and &ea for an event. After the switch is
 * turned off, the number of hits must stay the same across a tab change and another tap.
 */
package com.qihoo.safe.connect.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.qihoo.safe.connect.activity.AboutActivityTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;
import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest {
    /** Screens and events reach the analytics stand-in until the usability switch is turned off. */
    @Test
    public void reportsOnlyWhileUsabilityIsOn() throws Exception {
        Activity main = AppStart.launch();
        Field field = AnalyticsReporter.class.getDeclaredField("tracker");
        field.setAccessible(true);
        // field.get succeeds on pushController only if that object is an AnalyticsReporter, so
        // pushController is the reporter here.
        Tracker tracker = (Tracker) field.get(AppState.getInstance().pushController);

        main.findViewById(R.id.tab_icon_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Map<String, String>> hits = tracker.getHits();
        // Only the newest hit is checked, since earlier hits may already be in the list.
        Map<String, String> last = hits.get(hits.size() - 1);
        assertEquals("screenview", last.get("&t"));
        assertEquals("Screen_Settings", last.get("&cd"));

        ViewGroup general = main.findViewById(R.id.frame_settings_general);
        // Child 2 of the general settings group is the entry reported as the Settings/About event,
        // and child 1, tapped below, turns the usability switch off.
        tap(general.getChildAt(2));
        last = tracker.getHits().get(tracker.getHits().size() - 1);
        assertEquals("Settings", last.get("&ec"));
        assertEquals("About", last.get("&ea"));

        // A real 310 ms pause separates the taps, because Thread.sleep advances the wall clock and
        // idling the looper would not.
        Thread.sleep(310);
        tap(general.getChildAt(1));
        assertFalse(AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH).isEnabled());
        int count = tracker.getHits().size();
        main.findViewById(R.id.tab_icon_manage).performClick();
        Thread.sleep(310);
        tap(general.getChildAt(2));
        // An unchanged count shows that neither the tab switch nor the tap sent a hit.
        assertEquals(count, tracker.getHits().size());
    }
}
