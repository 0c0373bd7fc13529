/*
 * Drives the message screen for PC 100001 end to end under Robolectric. Each test starts an
 * AccountServer and signs in first, and stops the server afterwards. Messages reach the screen
 * through the app-wide MessageManager held in AppState, so the tests poll it with waitFor until a
 * message of the expected type and content exists. They then rebuild the list rows from the
 * adapter and flatten their text to check what is shown. The cases cover a note sent and answered,
 * a screenshot taken, viewed, saved and deleted, and older stored notes paged in by dragging,
 * ending with an alert's detail dialog.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.SignedIn;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.MessageManager.DeviceMessage;
import com.qihoo.safe.connect.controller.MessageManager.MessageType;
import com.qihoo.safe.connect.fragment.DevicesFragmentTest;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    /**
     * Created fresh in setUp and stopped in tearDown, so no test sees another's server.
     */
    private AccountServer server;
    /**
     * The same MessageManager instance that AppState exposes as scanController, read once when
     * JUnit creates the test instance; waitFor reaches it through AppState again.
     */
    private final MessageManager messages = AppState.getInstance().scanController;

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
        // SignedIn.start needs the running server, so it must follow StandIns.start.
        SignedIn.start(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls StandIns.waitFor until some message of device "100001" has the given type and content
     * containing the text. The one-element array lets the lambda hand its match back out. When
     * several messages match, the loop keeps overwriting, so the last one in getMessages order is
     * returned. The first argument only labels the wait.
     */
    private DeviceMessage waitFor(MessageType type, String content) {
        DeviceMessage[] found = new DeviceMessage[1];
        StandIns.waitFor("a " + type + " with " + content, () -> {
            for (DeviceMessage m : AppState.getInstance().scanController.getMessages("100001")) {
                // An enum type can be compared with ==; content is matched by substring, so
                // "100001" matches any content that contains the device id.
                if (m.type == type && m.content.contains(content)) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The phone's gallery: Robolectric's own media provider refuses the _data column that apps before Android 10 set. */
    public static class Gallery extends ContentProvider {
        /**
         * The fixed Uri that insert hands back; the screenshot test registers an output stream for
         * it, so the image bytes the app writes there can be counted.
         */
        static final Uri SAVED = Uri.parse("content://media/external/images/media/1");
        /**
         * Values of the most recent insert, null until one happens; the test reads the mime_type
         * column from it.
         */
        ContentValues saved;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Keeps the values and answers with SAVED whatever Uri was asked for, so every saved
            // image lands at one known address.
            saved = values;
            return SAVED;
        }
    }

    /** The rows of the message list as the adapter makes them. */
    private static View[] rows(MessageActivity activity) {
        ListView list = activity.findViewById(R.id.message_content_list);
        // Sized from the adapter, not the ListView's children, so rows scrolled off screen are
        // included too.
        View[] rows = new View[list.getAdapter().getCount()];
        // Passing null as the recycled view makes the adapter inflate each row from scratch.
        for (int i = 0; i < rows.length; i++) rows[i] = list.getAdapter().getView(i, null, list);
        return rows;
    }

    /**
     * Flattens a view tree depth-first: a TextView gives its text plus a newline, a ViewGroup the
     * concatenation of its children in order, and any other view the empty string. For example, a
     * row holding TextViews "A" and "B" gives "A\nB\n".
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private static void touch(View view) {
        // Delegates to DevicesFragmentTest.tap, so these tests press views the same way as that
        // test.
        DevicesFragmentTest.tap(view);
    }

    /** Opens the inbox from the notification of the PC's text, as a tap on it does. */
    private MessageActivity openFromNotification() {
        // A receiver's notifications are at least 5 s apart, counted across the tests in this JVM.
        MessageManager.setLastTime("com.qihoo.safe.connect.controller.receiver.TextReceiver", 0);
        // The PC's text must be stored as a received note before the notification is looked for,
        // hence the waitFor on RECEIVE_NOTE_MSG.
        server.getPc(100001).sendText("Are you there?");
        waitFor(MessageType.RECEIVE_NOTE_MSG, "Are you there?");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for the notification with id 0, which can be posted after the message is stored.
        StandIns.waitFor("the notification", () -> shadowOf(nm).getNotification(0) != null);
        // Takes the Intent saved inside the notification's PendingIntent, so the activity is built
        // with exactly the extras a tap would deliver.
        Intent intent = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        // Opening the conversation must drop the unread count of 100001 to zero; tests rely on it
        // being read before they go on.
        StandIns.waitFor("marked read", () -> messages.getUnreadCount("100001") == 0);
        return activity;
    }

    @Test
    public void aTextGoesToThePcAndItsReplyComesBack() {
        MessageActivity activity = openFromNotification();
        View[] shown = rows(activity);
        // The newest row is last; the flattened row text doubles as the failure message, so a
        // mismatch shows what was displayed.
        assertTrue(text(shown[shown.length - 1]), text(shown[shown.length - 1]).contains("Are you there?"));

        ((EditText) activity.findViewById(R.id.message_leave_edit_text)).setText("Please log off");
        touch(activity.findViewById(R.id.message_send_btn));

        // The input field is cleared right after the send tap, before any answer from the server.
        assertEquals("", ((EditText) activity.findViewById(R.id.message_leave_edit_text)).getText().toString());
        waitFor(MessageType.LEAVE_NOTE_MSG, "Please log off");
        // A received note holding the reply text must follow the sent note.
        waitFor(MessageType.RECEIVE_NOTE_MSG, "OK, got it.");
        // Rows are rebuilt after both waits, so the sent note is second to last and the reply
        // last.
        View[] rows = rows(activity);
        assertTrue(text(rows[rows.length - 2]).contains("Please log off"));
        assertTrue(text(rows[rows.length - 1]).contains("OK, got it."));
    }

    @Test
    public void aScreenshotIsTakenShownSavedAndDeleted() {
        MessageActivity activity = openFromNotification();
        touch(activity.findViewById(R.id.message_image_capture));

        // The thumbnail message for the capture is found by the device id in its content.
        DeviceMessage thumbnail = waitFor(MessageType.THUMBNAIL_MSG, "100001");
        View[] rows = rows(activity);
        View image = rows[rows.length - 1].findViewById(R.id.remote_message_content_image);
        // The newest row must show the remote image view, not just text.
        assertEquals(View.VISIBLE, image.getVisibility());
        touch(rows[rows.length - 1].findViewById(R.id.remote_message_content_layout));

        // Tapping the image row starts ViewPhotoActivity; its Intent is taken from the shadow and
        // built by hand, because Robolectric does not launch it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ViewPhotoActivity photo = Robolectric.buildActivity(ViewPhotoActivity.class, intent).setup().get();
        // The photo is loaded asynchronously; a BitmapDrawable in the photo view marks it as
        // shown.
        StandIns.waitFor("the screenshot", () -> ((android.widget.ImageView) photo.findViewById(R.id.photoview)).getDrawable() instanceof BitmapDrawable);
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "media");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Bytes the app writes to Gallery.SAVED are collected in png.
        shadowOf(photo.getContentResolver()).registerOutputStream(Gallery.SAVED, png);
        photo.onOptionsItemSelected(new RoboMenuItem(R.id.save_to_gallery));
        StandIns.waitFor("the save", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(photo.getString(R.string.save_gallery_successful), ShadowToast.getTextOfLatestToast());
        // The insert's values show the image was saved as a PNG, and png.size() shows bytes were
        // actually written.
        assertEquals("image/png", gallery.saved.getAsString("mime_type"));
        assertTrue(png.size() > 0);

        // Deleting finishes the photo screen at once; the thumbnail message found again must then
        // carry enable 0.
        photo.onOptionsItemSelected(new RoboMenuItem(R.id.delete_photo));
        assertTrue(photo.isFinishing());
        assertEquals(0, waitFor(MessageType.THUMBNAIL_MSG, "100001").enable);
    }

    /** The view of a row that carries the given tag (a detail link carries its item). */
    private static View tagged(View view, Class<?> tag) {
        // Depth-first search that checks the view itself before its children and returns the first
        // view whose tag is an instance of the class, or null if none is found. A view that is not
        // a ViewGroup ends the loop through its condition.
        if (tag.isInstance(view.getTag())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = tagged(((ViewGroup) view).getChildAt(i), tag);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger dragged over the view from one height to another, 10 px a step. */
    private static void drag(View view, int from, int to) {
        // Emits DOWN at from, one MOVE per 10 px with timestamps 10 ms apart, then UP 10 ms after
        // the last move, all at x 50. from minus to must be a multiple of 10 for y to land exactly
        // on to; both calls here meet this. Example: 300 to 10 gives 29 moves ending at 10, with
        // the last at time 290 and UP at 300.
        int step = from < to ? 10 : -10, t = 0;
        view.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, 50, from, 0));
        for (int y = from; y != to; y += step) view.dispatchTouchEvent(MotionEvent.obtain(0, t += 10, MotionEvent.ACTION_MOVE, 50, y + step, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, t + 10, MotionEvent.ACTION_UP, 50, to, 0));
    }

    @Test
    public void olderMessagesPageInAtTheTopAndAHipsAlertShowsItsDetail() {
        // The alert detail has three lines separated by newlines; the dialog check at the end
        // looks for parts of the second and third lines.
        server.getPc(100001).alertHips("Registry guard", "Startup entry change\nProcess: C:/tool.exe\nKey: HKLM/Run", "Blocked");
        DeviceMessage hips = waitFor(MessageType.HIPS_MSG, "Registry guard");
        // Notes of an earlier day, stored but not among the messages in memory.
        for (int i = 1; i <= 3; i++) {
            DeviceMessage old = new DeviceMessage();
            old.type = MessageType.RECEIVE_NOTE_MSG;
            // 86400000 ms is one day, so the notes lie one, two and three days before the alert,
            // and Old note 3 is the oldest of all.
            old.date = hips.date - i * 86400000L;
            old.status = MessageManager.MessageStatus.READ;
            old.content = "Old note " + i;
            // insertMessage takes the device id as a number, while addMessage below takes it as a
            // string.
            messages.insertMessage(100001, old);
        }
        // Enough newer notes in memory to fill more than the screen.
        for (int i = 1; i <= 6; i++) {
            DeviceMessage note = new DeviceMessage();
            note.type = MessageType.RECEIVE_NOTE_MSG;
            // Six notes one to six seconds before the alert, all marked READ so the unread count
            // stays untouched.
            note.date = hips.date - i * 1000L;
            note.status = MessageManager.MessageStatus.READ;
            note.content = "Note " + i;
            messages.addMessage("100001", note, false);
        }
        // Opened directly with EXTRA_DEVICE_UID, not from a notification.
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MessageActivity.class).putExtra("EXTRA_DEVICE_UID", "100001")).setup().get();
        // Flattens the ListView's attached children, which are the rows on screen, not the
        // adapter; no old note may be among them yet.
        assertFalse(text(activity.findViewById(R.id.message_content_list)).contains("Old note"));

        // The person scrolls down the list, then back up past its top.
        ListView list = activity.findViewById(R.id.message_content_list);
        // A drag up of 290 px scrolls down, then a drag down of 1490 px pulls the list back past
        // its top, which must page in the stored notes.
        drag(list, 300, 10);
        drag(list, 10, 1500);
        // Paging can finish later, so the rows are rebuilt until the oldest note, Old note 3,
        // shows up.
        StandIns.waitFor("the older rows", () -> {
            StringBuilder all = new StringBuilder();
            for (View row : rows(activity)) all.append(text(row));
            return all.toString().contains("Old note 3");
        });

        View hipsRow = null;
        // Keeps the last row whose text names the alert.
        for (View row : rows(activity)) if (text(row).contains("Registry guard")) hipsRow = row;
        // The view tagged with a HipsItem is the detail link; clicking it must open the detail
        // dialog.
        tagged(hipsRow, qh.connect.adm.TsPayload.HipsItem.class).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof com.qihoo.safe.connect.common.NotificationDialog && dialog.isShowing());
        String shown = text(dialog.findViewById(R.id.dialog_notification_content));
        // The dialog content must carry the process and key lines from the alert.
        assertTrue(shown, shown.contains("Process") && shown.contains("C:/tool.exe") && shown.contains("HKLM/Run"));
    }
}
