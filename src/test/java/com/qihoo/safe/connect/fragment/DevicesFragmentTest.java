/*
 * Tests the devices tab's PC list against an AccountServer whose owner account has PC 100001,
 * renamed Work PC, and a pending Home Laptop, PC 100002. Each test signs in through signedIn,
 * which other test classes reuse, and stops the server afterwards. The helpers find the
 * DevicesFragment and its ListView and read the list either from the adapter (shown) or from the
 * drawn rows (row). They also tap views with raw touch events, open a PC's dialog, search a view
 * tree for a text, and count stored rows for PC 100001 through a content provider. The tests cover
 * pull-to-refresh, accepting and rejecting pairing requests, a PC's details, and removal from the
 * context menu.
 */
package com.qihoo.safe.connect.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.common.DeviceSummaryDialog;
import com.qihoo.safe.connect.common.PendingDeviceDialog;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.DeviceListAdapter;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.provider.DevicesProvider;
import com.qihoo.safe.connect.provider.MessageProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.AccountServer;
import standin.Pc;

@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest {
    private AccountServer server;
    private FragmentActivity main;

    /** The app launched and signed in as the set-up's owner, whose PCs are then listed. */
    public static FragmentActivity signedIn(AccountServer server) throws Exception {
        server.getPc(100001).name = "Work PC"; // not a demo PC's name, which the first sync would rename
        // The cast gives access to getSupportFragmentManager, which fragment() relies on.
        FragmentActivity main = (FragmentActivity) AppStart.launch();
        StandIns.signIn(server);
        // Waits until the renamed PC is drawn, so callers get a list whose rows already exist.
        StandIns.waitFor("the PC list", () -> row(main, "Work PC") != null);
        return main;
    }

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
        main = signedIn(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static DevicesFragment fragment(FragmentActivity main) {
        // Searches the fragments the manager holds; the AssertionError stops the test when the
        // tab's fragment is missing.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DevicesFragment) return (DevicesFragment) f;
        }
        throw new AssertionError("no devices tab");
    }

    private static ListView list(FragmentActivity main) {
        return fragment(main).getView().findViewById(R.id.perm_device_listview);
    }

    /** The names the list shows (pending ones marked), sorted; headers and footer left out. */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        // Walks the adapter rather than the drawn rows, so items scrolled out of view still count;
        // sorting makes the result independent of the list's order.
        for (int i = 0; i < list(main).getAdapter().getCount(); i++) {
            DeviceListAdapter.ListItem item = (DeviceListAdapter.ListItem) list(main).getAdapter().getItem(i);
            // A device that is not online is marked, so an unpaired Home Laptop shows as "Home
            // Laptop (pending)".
            if (item.type == 1) names.add(item.device.getName() + (item.device.isOnline() ? "" : " (pending)"));
        }
        Collections.sort(names);
        return names;
    }

    /** The row of the named PC as drawn, or null. */
    public static View row(FragmentActivity main, String name) {
        ListView list = list(main);
        // Only drawn children are searched; adding the first visible position to the child index
        // maps a child back to its adapter item, so child 0 with a first visible position of 2 is
        // item 2.
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            DeviceListAdapter.ListItem item = (DeviceListAdapter.ListItem) list.getAdapter().getItem(position);
            // Items without a device are skipped.
            if (item.device != null && name.equals(item.device.getName())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * A finger down and up on the view (the buttons here act on touch events, and only on a lift
     * within the view). A view not laid out yet is given a size first, as the screen's layout would.
     */
    public static void tap(View view) {
        // A view of size 0 would put the point (1, 1) outside its bounds; a 100 by 100 box from
        // its current corner covers that point.
        if (view.getWidth() == 0) {
            view.layout(view.getLeft(), view.getTop(), view.getLeft() + 100, view.getTop() + 100);
        }
        // Both events use time 0 and point (1, 1), a view-local position inside the box.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps the named PC's row and waits for the dialog it opens. */
    public static Dialog open(FragmentActivity main, String name) {
        ListView list = list(main);
        View row = row(main, name);
        // The dialog that was newest before the tap, so the wait below can tell a newly shown
        // dialog from it.
        Dialog before = ShadowDialog.getLatestDialog();
        // The list ignores a row tap within 300 ms of the one before (by Calendar's, the real, clock).
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The position comes from the row view itself, and 0 is passed as the id.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Another dialog (the news shown on a first start) may come up too: wait for the PC's own.
        StandIns.waitFor("the dialog of " + name, () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing()
                && (ShadowDialog.getLatestDialog() instanceof DeviceSummaryDialog
                        || ShadowDialog.getLatestDialog() instanceof PendingDeviceDialog));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals the given string
     * exactly; views that are neither a TextView nor a ViewGroup never match.
     */
    public static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static int rows(Uri table) {
        // Counts the rows with uid 100001 in the given provider table, and try-with-resources
        // closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, "uid=?",
                new String[] {"100001"}, null)) {
            return c.getCount();
        }
    }

    private void pullToRefresh(String what, String expected) {
        // Calls the refresh listener directly, as a pull gesture would, then waits until the
        // sorted names, written as a list string such as [Den PC, Work PC], equal the expected
        // string; the wait message includes what is being shown.
        fragment(main).onRefresh();
        StandIns.waitFor(what + ", shown " + shown(), () -> shown().toString().equals(expected));
    }

    @Test
    public void pullToRefreshSyncsThePcListAndDropsPcsTheServerNoLongerLists() {
        // Work PC is no longer paired on the server while Den PC is, so the refresh must drop the
        // first and add the second, and Home Laptop stays pending.
        server.getPc(100001).paired = false;
        Pc den = server.addPc(new Pc(100003, "Den PC", "86 13800000000"));
        den.paired = true;
        pullToRefresh("the server's list", "[Den PC, Home Laptop (pending)]");
        assertNull(AppState.getInstance().deviceManager.getDevice("100001"));
    }

    @Test
    public void acceptAndRejectPairingRequests() {
        // With a limit of one paired PC, already used by Work PC, accepting Home Laptop fails with
        // the limit error and the request goes back to pending.
        server.setMaxPaired(1);
        tap(row(main, "Home Laptop").findViewById(R.id.waiting_item_accept_btn));
        String limit = main.getString(R.string.error_response_exceed_limit);
        StandIns.waitFor("the limit warning", () -> showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), limit));
        StandIns.waitFor("the request pending again", () -> shown().contains("Home Laptop (pending)"));

        // A higher limit lets the same accept go through, after which the app treats the device as
        // online.
        server.setMaxPaired(10);
        tap(row(main, "Home Laptop").findViewById(R.id.waiting_item_accept_btn));
        StandIns.waitFor("the pairing", () -> server.getPc(100002).paired);
        assertTrue(AppState.getInstance().deviceManager.getDevice("100002").isOnline());

        // Setting requested turns Den PC into a new pairing request, which a refresh lists as
        // pending.
        server.addPc(new Pc(100003, "Den PC", "86 13800000000")).requested = true;
        pullToRefresh("the new request", "[Den PC (pending), Home Laptop, Work PC]");
        Dialog dialog = open(main, "Den PC");
        assertTrue(dialog instanceof PendingDeviceDialog);
        // The pending dialog must show the PC's details, among them the exact text Windows 10.
        assertTrue(showsText(dialog.getWindow().getDecorView(), "Windows 10"));
        // A press on Remove that slides off the button and lifts outside it rejects nothing.
        View remove = dialog.findViewById(R.id.pending_summary_remove_btn);
        // The up at (-50, -50) lies outside the button, so the press is not a tap: the dialog
        // stays open and the request stays open.
        remove.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        remove.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -50, -50, 0));
        assertTrue(dialog.isShowing());
        assertTrue(server.getPc(100003).requested);
        // A full tap inside the button rejects the request: the server clears requested, the app
        // drops the device, and the dialog closes.
        tap(remove);
        StandIns.waitFor("the rejection", () -> !server.getPc(100003).requested);
        assertNull(AppState.getInstance().deviceManager.getDevice("100003"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPairedPcShowsItsDetails() {
        Dialog dialog = open(main, "Work PC");
        assertTrue(dialog instanceof DeviceSummaryDialog);
        // Details are matched by exact text, so a label and a value combined in one TextView would
        // not match.
        assertTrue(showsText(dialog.getWindow().getDecorView(), "Windows 10 Pro"));
        assertTrue(showsText(dialog.getWindow().getDecorView(), "8 GB"));
    }

    @Test
    public void theContextItemRemovesThePcAndItsMessages() {
        // An unread note for 100001 is stored first, so the removal can be seen to delete the PC's
        // messages too.
        MessageManager.DeviceMessage note = new MessageManager.DeviceMessage();
        note.date = System.currentTimeMillis();
        note.type = MessageManager.MessageType.RECEIVE_NOTE_MSG;
        note.status = MessageManager.MessageStatus.UNREAD;
        note.content = "hello";
        AppState.getInstance().scanController.addMessage("100001", note, true);

        assertTrue(row(main, "Work PC").performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The test relies on item 0 of the long-press menu being the removal entry.
        menu.getListView().performItemClick(null, 0, 0);
        StandIns.waitFor("the removal", () -> !server.getPc(100001).paired);
        DeviceInfo gone = AppState.getInstance().deviceManager.getDevice("100001");
        assertNull(gone);
        assertEquals(0, AppState.getInstance().scanController.getMessages("100001").size());
        // The provider tables are polled, because their deletion may finish after the in-memory
        // message list is already empty.
        StandIns.waitFor("its stored messages deleted", () -> rows(MessageProvider.MessageColumns.contentUri) == 0
                && rows(DevicesProvider.DevicesColumns.contentUri) == 0);
        StandIns.waitFor("the list without it", () -> row(main, "Work PC") == null);
    }
}
