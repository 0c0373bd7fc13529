/*
 * Checks a PC's dashboard: which actions it offers, the data it shows, its boot-time chart, and
 * taking and releasing control. The server's PCs are first adjusted: 100002 is paired with
 * protocol "1", and 100001 gets a slow check and an extra empty disk. After signing in through
 * DevicesFragmentTest.signedIn, dashboard opens each PC's summary dialog, taps manage and builds
 * the started DeviceDashboardActivity. The work PC's chart is measured, laid out and drawn
 * off-screen so its point positions can be compared. Tapping the main button twice first takes
 * control and starts a check, then releases control.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.common.LineChartView;
import com.qihoo.safe.connect.controller.ActionController.ActionType;
import com.qihoo.safe.connect.controller.DeviceController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.fragment.DevicesFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

import chartkit.core.chart.BaseChart;
import chartkit.core.event.record.PositionRecord;
import standin.AccountServer;
import standin.Pc;

@RunWith(RobolectricTestRunner.class)
public class DeviceDashboardActivityTest {
    /** The named PC's summary dialog, its manage button, and the dashboard that opens. */
    private static DeviceDashboardActivity dashboard(FragmentActivity main, String name) {
        Dialog summary = DevicesFragmentTest.open(main, name);
        DevicesFragmentTest.tap(summary.findViewById(R.id.summary_manage_btn));
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it consumed from the main screen.
        StandIns.waitFor("the dashboard", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(DeviceDashboardActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(DeviceDashboardActivity.class, next[0]).setup().get();
    }

    private static List<ActionType> actions(DeviceDashboardActivity dashboard) {
        List<ActionType> list = new ArrayList<>();
        // Categories are listed in functionItems order and compared as a string, so a change in
        // order fails the test.
        for (DeviceController f : dashboard.functionItems) list.add(f.getDeviceStore().getCategory());
        return list;
    }

    @Test
    public void theDashboardShowsThePcAndTakesAndReleasesControl() throws Exception {
        AccountServer server = StandIns.start();
        try {
            // Home Laptop is set up as paired, with no pending request and protocol "1"; its
            // dashboard then offers only messaging.
            Pc home = server.getPc(100002);
            home.paired = true;
            home.requested = false;
            home.protocol = "1";
            Pc work = server.getPc(100001);
            work.workMillis = 2000; // long enough for the test to see the check running before it stops it
            work.addDisk("E:", 0, 0); // an empty card reader
            FragmentActivity main = DevicesFragmentTest.signedIn(server);

            DeviceDashboardActivity old = dashboard(main, "Home Laptop");
            assertEquals("[MESSAGE]", actions(old).toString());
            // Finished before the second dashboard opens, so that dashboard does not stay open
            // behind it.
            old.finish();

            DeviceDashboardActivity dashboard = dashboard(main, "Work PC");
            assertEquals(ActionType.PCSAFE_FULL_CHECK, dashboard.mainFunction.getDeviceStore().getCategory());
            assertEquals("[MESSAGE, PCSAFE_FULL_SCAN, PCSAFE_QUICK_SCAN, PCSAFE_UPDATE]", actions(dashboard).toString());
            View root = dashboard.getWindow().getDecorView();
            // Version, disks and boot times all load asynchronously, so the wait covers every one
            // of them before anything is asserted.
            StandIns.waitFor("disks, boot times and version", () -> DevicesFragmentTest.showsText(root, "9.5.0.1001 (2016-05-01)")
                    && DevicesFragmentTest.showsText(root, "D:") && DevicesFragmentTest.showsText(root, "E:") && AppState.getInstance().deviceManager.getDevice("100001").getBootTimes() != null);
            assertTrue(DevicesFragmentTest.showsText(root, "C:"));
            // The label shows the newest boot time: with 48, 41, 52 and 39 s oldest first, that is
            // 39.
            assertEquals("39", ((TextView) dashboard.findViewById(R.id.dashboard_boot_time_sec)).getText().toString());

            // The chart draws the four boot times as points, the longest boot highest.
            LineChartView chart = dashboard.findViewById(R.id.boot_time_line_chart);
            // Robolectric does no layout of its own, so the chart is measured, laid out and drawn
            // at 600 by 400 to make it compute its point positions.
            chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            chart.layout(0, 0, 600, 400);
            chart.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
            List<PositionRecord> points = ((BaseChart) chart.getChartComponents().get(0)).getPositionRecords();
            assertEquals(4, points.size()); // 48 s, 41 s, 52 s, 39 s, oldest first
            // Time runs left to right. Screen y grows downward, so a longer boot sits higher: 52 s
            // (point 2) is above 48 s (point 0), which is above 41 s (point 1), which is above 39
            // s (point 3).
            assertTrue(points.get(0).getRect().centerX() < points.get(3).getRect().centerX());
            assertTrue(points.get(2).getRect().centerY() < points.get(0).getRect().centerY());
            assertTrue(points.get(0).getRect().centerY() < points.get(1).getRect().centerY());
            assertTrue(points.get(1).getRect().centerY() < points.get(3).getRect().centerY());

            View mainButton = dashboard.findViewById(R.id.base_dashboard_main_btn);
            ShadowChoreographer.setPaused(true); // the waiting dialog's endless dot animation (see task.Dashboard)
            DevicesFragmentTest.tap(mainButton);
            // Both sides must agree: the PC reports itself controlled, and the main function has
            // reached SCANNING.
            StandIns.waitFor("the PC's user to grant control and the check to start", () -> work.isControlled()
                    && dashboard.mainFunction.getState() == DeviceController.ControllerState.SCANNING);
            DeviceInfo device = AppState.getInstance().deviceManager.getDevice("100001");
            // While control is held, the connection controller keeps a result for the device; once
            // control is released it must be gone.
            assertTrue(AppState.getInstance().connectionController.hasResult(device));

            // A second tap on the same button releases control.
            DevicesFragmentTest.tap(mainButton);
            StandIns.waitFor("control released", () -> !work.isControlled());
            assertFalse(AppState.getInstance().connectionController.hasResult(device));
        } finally {
            server.stop();
        }
    }
}
