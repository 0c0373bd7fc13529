package com.qihoo.safe.connect.task;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.DeviceController;
import com.qihoo.safe.connect.activity.DeviceDashboardActivity;
import com.qihoo.safe.connect.service.PushMessageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import qh.connect.notification.Notification;
import standin.AccountServer;
import standin.PushServer;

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
        AppStart.launch();
        StandIns.signIn(server);
        StandIns.waitFor("the PCs", () -> AppState.getInstance().deviceManager.getDevice(UID) != null);
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(PushMessageService.class.getName())) {
                Robolectric.buildService(PushMessageService.class, i).create().startCommand(0, 1);
            }
        }
        java.lang.reflect.Field field = AccountServer.class.getDeclaredField("pushServer");
        field.setAccessible(true);
        PushServer push = (PushServer) field.get(server);
        byte[] online = Notification.Event.newBuilder().setType(Notification.Event.Type.TS_DEVICE_INFO)
                .setTimeStamp(System.currentTimeMillis()).setTsDeviceCtx(Notification.Event.TsDeviceContext.newBuilder()
                        .setType(Notification.Event.TsDeviceContext.Type.ONLINE).setTsDeviceId(Long.parseLong(UID))).build().toByteArray();
        StandIns.waitFor("the push channel", () -> push.push(server.findAccount("86 13800000000").pushToken, 2001, online));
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
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
