package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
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
    private AccountServer server;
    private final MessageManager messages = AppState.getInstance().scanController;

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
        SignedIn.start(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DeviceMessage waitFor(MessageType type, String content) {
        DeviceMessage[] found = new DeviceMessage[1];
        StandIns.waitFor("a " + type + " with " + content, () -> {
            for (DeviceMessage m : AppState.getInstance().scanController.getMessages("100001")) {
                if (m.type == type && m.content.contains(content)) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The phone's gallery: Robolectric's own media provider refuses the _data column that apps before Android 10 set. */
    public static class Gallery extends ContentProvider {
        static final Uri SAVED = Uri.parse("content://media/external/images/media/1");
        ContentValues saved;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            saved = values;
            return SAVED;
        }
    }

    /** The rows of the message list as the adapter makes them. */
    private static View[] rows(MessageActivity activity) {
        ListView list = activity.findViewById(R.id.message_content_list);
        View[] rows = new View[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = list.getAdapter().getView(i, null, list);
        return rows;
    }

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Opens the inbox from the notification of the PC's text, as a tap on it does. */
    private MessageActivity openFromNotification() {
        // A receiver's notifications are at least 5 s apart, counted across the tests in this JVM.
        MessageManager.setLastTime("com.qihoo.safe.connect.controller.receiver.TextReceiver", 0);
        server.getPc(100001).sendText("Are you there?");
        waitFor(MessageType.RECEIVE_NOTE_MSG, "Are you there?");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        StandIns.waitFor("the notification", () -> shadowOf(nm).getNotification(0) != null);
        Intent intent = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        StandIns.waitFor("marked read", () -> messages.getUnreadCount("100001") == 0);
        return activity;
    }

    @Test
    public void aTextGoesToThePcAndItsReplyComesBack() {
        MessageActivity activity = openFromNotification();
        View[] shown = rows(activity);
        assertTrue(text(shown[shown.length - 1]), text(shown[shown.length - 1]).contains("Are you there?"));

        ((EditText) activity.findViewById(R.id.message_leave_edit_text)).setText("Please log off");
        touch(activity.findViewById(R.id.message_send_btn));

        assertEquals("", ((EditText) activity.findViewById(R.id.message_leave_edit_text)).getText().toString());
        waitFor(MessageType.LEAVE_NOTE_MSG, "Please log off");
        waitFor(MessageType.RECEIVE_NOTE_MSG, "OK, got it.");
        View[] rows = rows(activity);
        assertTrue(text(rows[rows.length - 2]).contains("Please log off"));
        assertTrue(text(rows[rows.length - 1]).contains("OK, got it."));
    }

    @Test
    public void aScreenshotIsTakenShownSavedAndDeleted() {
        MessageActivity activity = openFromNotification();
        touch(activity.findViewById(R.id.message_image_capture));

        DeviceMessage thumbnail = waitFor(MessageType.THUMBNAIL_MSG, "100001");
        View[] rows = rows(activity);
        View image = rows[rows.length - 1].findViewById(R.id.remote_message_content_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        touch(rows[rows.length - 1].findViewById(R.id.remote_message_content_layout));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        ViewPhotoActivity photo = Robolectric.buildActivity(ViewPhotoActivity.class, intent).setup().get();
        StandIns.waitFor("the screenshot", () -> ((android.widget.ImageView) photo.findViewById(R.id.photoview)).getDrawable() instanceof BitmapDrawable);
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "media");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shadowOf(photo.getContentResolver()).registerOutputStream(Gallery.SAVED, png);
        photo.onOptionsItemSelected(new RoboMenuItem(R.id.save_to_gallery));
        StandIns.waitFor("the save", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(photo.getString(R.string.save_gallery_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("image/png", gallery.saved.getAsString("mime_type"));
        assertTrue(png.size() > 0);

        photo.onOptionsItemSelected(new RoboMenuItem(R.id.delete_photo));
        assertTrue(photo.isFinishing());
        assertEquals(0, waitFor(MessageType.THUMBNAIL_MSG, "100001").enable);
    }
}
