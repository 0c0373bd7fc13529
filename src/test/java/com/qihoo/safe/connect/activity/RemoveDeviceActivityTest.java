/*
 * Checks batch removal of PCs from the main screen's menu: with PCs 100001 and 100002 both paired,
 * the remove screen lists both, and removing both unpairs them on the server, drops them from
 * deviceManager and shows the no-PC hint.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.fragment.DevicesFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class RemoveDeviceActivityTest {
    @Test
    public void theMenuLeadsToABatchRemoval() throws Exception {
        AccountServer server = StandIns.start();
        try {
            server.getPc(100002).paired = true;
            // PC 100002 is set paired and not requested before sign-in, so the list shows two PCs.
            server.getPc(100002).requested = false;
            FragmentActivity main = DevicesFragmentTest.signedIn(server);

            main.findViewById(R.id.title_bar_more).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // Calls the popup's click listener with the remove-devices item directly, as a tap on
            // that item would.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_remove_devices));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(RemoveDeviceActivity.class.getName(), intent.getComponent().getClassName());
            // The started Intent is built into RemoveDeviceActivity by hand, since Robolectric
            // does not launch it.
            RemoveDeviceActivity remove = Robolectric.buildActivity(RemoveDeviceActivity.class, intent).setup().get();

            ListView list = remove.findViewById(R.id.remove_device_list);
            assertEquals(4, list.getAdapter().getCount()); // header, two PCs, footer
            // Positions 1 and 2 are the two PCs; 0 is the header.
            list.performItemClick(list.getChildAt(1), 1, 0);
            Thread.sleep(300); // taps closer than 300 ms count once
            list.performItemClick(list.getChildAt(2), 2, 0);
            remove.findViewById(R.id.remove_device_remove_btn).performClick();

            // The remove tap finishes the screen at once, before the server answers.
            assertTrue(remove.isFinishing());
            // Unpairing happens on the server, so it is polled before the local device list is
            // checked.
            StandIns.waitFor("both PCs unpaired", () -> !server.getPc(100001).paired && !server.getPc(100002).paired);
            assertNull(AppState.getInstance().deviceManager.getDevice("100001"));
            assertNull(AppState.getInstance().deviceManager.getDevice("100002"));
            StandIns.waitFor("the no-PC hint", () -> main.findViewById(R.id.empty_device_hint_layout).isShown());
            // The removal must not set 100002's requested flag.
            assertFalse(server.getPc(100002).requested);
        } finally {
            server.stop();
        }
    }
}
