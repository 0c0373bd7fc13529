/*
 * Launches the app in the free edition, opens the Manage tab and checks every place a group could
 * appear: the title must switch to the manage title, the more button must be gone, the options
 * menu must lack the add-group item and no list row may be a group.
 */
package com.qihoo.safe.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class GroupEditionGateTest {
    /** The free edition offers no group: the Manage tab has no menu (add group) and lists no group rows. */
    @Test
    public void freeEditionOffersNoGroups() throws Exception {
        // The build must be the free edition; otherwise the checks below do not test the gate.
        assertEquals(AppConstants.AccountType.FREE, AppConstants.accountType);
        Activity main = AppStart.launch();
        main.findViewById(R.id.tab_icon_manage).performClick();
        // Running the looper lets any work the click posted finish before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.frame_manage_title),
                ((TextView) main.findViewById(R.id.title_bar_title)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.title_bar_more).getVisibility());
        RoboMenu menu = new RoboMenu(main);
        // RoboMenu gives onCreateOptionsMenu a menu to fill without a real action bar, so the
        // items it adds can be looked up.
        main.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_add_group));

        ListView list = main.findViewById(R.id.manage_device_listview);
        // Every row is checked, so an empty list also passes.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertNotEquals(MessageManager.ItemType.GROUP_TYPE,
                    ((MessageManager.DeviceItem) list.getAdapter().getItem(i)).itemType);
        }
    }
}
