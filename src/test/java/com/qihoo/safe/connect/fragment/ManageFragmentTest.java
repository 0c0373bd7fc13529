/*
 * Checks that a text sent from the PC with uid 100001 appears as that PC's row with one unread
 * message in the manage fragment's device list, and that the first entry of the row's context menu
 * removes the conversation. Removal must clear the messages both in the in-memory MessageManager
 * and in the MessageProvider table. The test signs in against the AccountServer from
 * StandIns.start() and polls conditions with StandIns.waitFor instead of fixed delays.
 */
package com.qihoo.safe.connect.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.SignedIn;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.provider.MessageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ManageFragmentTest {
    @Test
    public void aConversationIsListedAndRemovedFromItsContextMenu() throws Exception {
        AccountServer server = StandIns.start();
        try {
            Activity main = SignedIn.start(server);
            // The text arrives asynchronously, so the next line polls until exactly one message is
            // held for that uid before the list is read.
            server.getPc(100001).sendText("Hi");
            MessageManager messages = AppState.getInstance().scanController;
            StandIns.waitFor("the text", () -> messages.getMessages("100001").size() == 1);
            ManageFragment fragment = null;
            // Scans the activity's attached fragments for the ManageFragment; if there is none,
            // fragment stays null and the reload below throws.
            for (android.support.v4.app.Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
                if (f instanceof ManageFragment) fragment = (ManageFragment) f;
            }
            fragment.reloadDevices();
            ListView list = fragment.getView().findViewById(R.id.manage_device_listview);
            // One-element array so the lambda can store the position it finds; -1 means not found
            // yet.
            int[] row = {-1};
            StandIns.waitFor("the PC's row", () -> {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    MessageManager.DeviceItem item = (MessageManager.DeviceItem) list.getAdapter().getItem(i);
                    // The row only counts once its unread count has reached 1, so a row built
                    // before the text arrived is not taken.
                    if ("100001".equals(item.uid) && item.unreadCount == 1) row[0] = i;
                }
                return row[0] >= 0;
            });
            // Without a measure and layout pass the ListView has no child views, and getChildAt
            // would return null.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            // getChildAt takes an index among the visible children, so the adapter position is
            // shifted by the first visible position; with the list scrolled to the top that is
            // row[0] itself.
            assertTrue(list.showContextMenuForChild(list.getChildAt(row[0] - list.getFirstVisiblePosition())));
            android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.remove_text), menu.getListView().getAdapter().getItem(0).toString());
            shadowOf(menu).clickOnItem(0);

            assertTrue(messages.getMessages("100001").isEmpty());
            // Deleting the stored rows may finish after the in-memory removal, so the provider
            // query is polled until it returns no row for the uid.
            StandIns.waitFor("the stored messages deleted", () -> {
                try (Cursor c = main.getContentResolver().query(MessageProvider.MessageColumns.contentUri, null, "uid=?", new String[] {"100001"}, null)) {
                    return c.getCount() == 0;
                }
            });
        } finally {
            server.stop();
        }
    }
}
