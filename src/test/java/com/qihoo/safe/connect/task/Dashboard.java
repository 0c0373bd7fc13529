package com.qihoo.safe.connect.task;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.SignedIn;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.DeviceController;
import com.qihoo.safe.connect.fragment.DevicesFragmentTest;
import com.qihoo.safe.connect.activity.DeviceDashboardActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import standin.AccountServer;

/**
 * Test helper for the PC tasks: the app started and signed in as the set-up's owner, the push service
 * it starts bound to the push stand-in, and the dashboard of the set-up's first PC (uid 100001), whose
 * work (control answer, scans, cleans, updates) takes workMillis.
 */
final class Dashboard {
    static final String UID = "100001";

    private Dashboard() {
    }

    static DeviceDashboardActivity open(AccountServer server, long workMillis) throws Exception {
        server.getPc(Long.parseLong(UID)).workMillis = workMillis;
        SignedIn.start(server);
        // The control request's waiting dialog pulses its dots one after another for ever, which
        // Robolectric's view animation runner steps without end: frames are held.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DeviceDashboardActivity.class).putExtra("EXTRA_DEVICE_UID", UID);
        return Robolectric.buildActivity(DeviceDashboardActivity.class, intent).setup().get();
    }

    /** The dashboard's tile of a function (the grid of more functions) for the given action. */
    static View tile(DeviceDashboardActivity dash, ActionController.ActionType type) {
        GridView grid = dash.findViewById(R.id.base_dashboard_more_functions_content);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((DeviceController) grid.getAdapter().getItem(i)).getDeviceStore().getCategory() == type) {
                return grid.getAdapter().getView(i, null, grid);
            }
        }
        throw new AssertionError("no tile for " + type);
    }

    /** A finger's tap: the dashboard's buttons act on touch events. */
    static void tap(View v) {
        DevicesFragmentTest.tap(v);
    }
}
