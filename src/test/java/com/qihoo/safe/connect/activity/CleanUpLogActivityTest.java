/*
 * Checks that inbox entries for a PC check and for a quick virus clean open a log that lists their
 * items. After signing in and waiting for PC 100001, the test writes two messages with JSON
 * results straight into the scan controller's inbox. It then opens MessageActivity for that PC and
 * waits for the rows. For each message type, openLog finds the row's clickable link by reading the
 * private entry field of its MessageItem tag, opens CleanUpLogActivity from the started intent,
 * and joins the visible texts of all log rows with '|'. The assertions look for item names, paths
 * and the cleaned/ignored labels in that text.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.controller.MessageManager.DeviceMessage;
import com.qihoo.safe.connect.controller.MessageManager.MessageStatus;
import com.qihoo.safe.connect.controller.MessageManager.MessageType;
import com.qihoo.safe.connect.util.JsonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import qh.connect.adm.TsPayload;
import qh.connect.adm.TsPayload.Examination;
import qh.connect.adm.TsPayload.VirusScan;
import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class CleanUpLogActivityTest {
    /**
     * One PC id serves three purposes: the device lookup, the owner of the added messages, and the
     * inbox screen's extra.
     */
    private static final String UID = "100001";

    @Test
    public void inboxOpensTheItemsOfACheckAndOfAVirusClean() throws Exception {
        AccountServer server = StandIns.start();
        try {
            AppStart.launch();
            StandIns.signIn(server);
            StandIns.waitFor("the PCs", () -> AppState.getInstance().deviceManager.getDevice(UID) != null);
            // The descriptions and paths set here are the strings the opened logs must show.
            TsPayload.MalwareItem adware = TsPayload.MalwareItem.newBuilder().setId("mw1").setPath("C:/setup_free.exe").setDescription("Adware.Bundler").build();
            TsPayload.MalwareItem trojan = TsPayload.MalwareItem.newBuilder().setId("vr1").setPath("C:/svc.dll").setDescription("Trojan.Agent").build();
            // What CleanResultReceiver and VirusCleanResultReceiver keep in the inbox.
            add(MessageType.CLEAN_RESULT_MSG, 1000, JsonHelper.ExaminationJson.toJson(Examination.CleanResult.newBuilder()
                    .addMalwares(Examination.CleanResult.Malware.newBuilder().setItem(adware).setCleanFlag(Examination.CleanResult.CleanFlag.CLEANED))
                    .addSpeedups(Examination.CleanResult.Speedup.newBuilder().setItem(TsPayload.SpeedupItem.newBuilder().setID("sp2").setName("Chat client autostart"))
                            .setCleanFlag(Examination.CleanResult.CleanFlag.IGNORED))
                    .setTrashes(Examination.CleanResult.Trash.newBuilder().setSize(320L << 20)).build()));
            // The distinct dates separate the two messages; row order is never relied on, because
            // openLog searches by type.
            add(MessageType.QUICK_VIRUS_CLEAN_RESULT_MSG, 2000, JsonHelper.VirusScanJson.toJson(VirusScan.CleanResult.newBuilder()
                    .addMalwares(VirusScan.CleanResult.MalwareResult.newBuilder().setItem(trojan).setCleanFlag(VirusScan.CleanResult.CleanFlag.RESULT_SUCCESS)).build()));

            // EXTRA_DEVICE_UID selects which PC's inbox the screen shows.
            MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class,
                    new Intent(AppState.getInstance().application, MessageActivity.class).putExtra("EXTRA_DEVICE_UID", UID)).setup().get();
            // The adapter fills asynchronously; two or more rows is enough, since other messages
            // may also exist.
            StandIns.waitFor("the inbox rows", () -> ((ListView) inbox.findViewById(R.id.message_content_list)).getAdapter().getCount() >= 2);

            // The whole joined text is the assertion message, so a failure shows what the log
            // actually displayed.
            String check = openLog(inbox, MessageType.CLEAN_RESULT_MSG);
            assertTrue(check, check.contains("Adware.Bundler") && check.contains("C:/setup_free.exe") && check.contains("Chat client autostart")
                    && check.contains(inbox.getString(R.string.report_cleaned_text)) && check.contains(inbox.getString(R.string.report_ignored_text)));
            String virus = openLog(inbox, MessageType.QUICK_VIRUS_CLEAN_RESULT_MSG);
            assertTrue(virus, virus.contains("Trojan.Agent") && virus.contains("C:/svc.dll") && virus.contains(inbox.getString(R.string.report_cleaned_text)));
        } finally {
            server.stop();
        }
    }

    private static void add(MessageType type, long date, String content) {
        DeviceMessage m = new DeviceMessage();
        m.type = type;
        m.date = date;
        // Messages are added as already read.
        m.status = MessageStatus.READ;
        m.content = content;
        AppState.getInstance().scanController.addMessage(UID, m, false);
    }

    /** Taps the detail link of the inbox row of that type and returns the texts of the log it opens. */
    private static String openLog(MessageActivity inbox, MessageType type) throws Exception {
        ListView list = inbox.findViewById(R.id.message_content_list);
        // getView with a null convertView inflates a fresh row for each position, and each row is
        // searched in turn.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View link = find(list.getAdapter().getView(i, null, list), type);
            if (link != null) {
                link.performClick();
                // The click only records the start; the intent is taken from the shadow and built
                // into the log activity by hand.
                Intent intent = shadowOf(inbox).getNextStartedActivity();
                CleanUpLogActivity log = Robolectric.buildActivity(CleanUpLogActivity.class, intent).setup().get();
                ListAdapter rows = ((ListView) log.findViewById(R.id.cleanup_log_listview)).getAdapter();
                StringBuilder texts = new StringBuilder();
                // Every adapter row is rendered and its texts appended, so the result covers the
                // full log, not just what fits on screen.
                for (int r = 0; r < rows.getCount(); r++) {
                    texts(rows.getView(r, null, list), texts);
                }
                return texts.toString();
            }
        }
        // Reached when no row carries a clickable link for this message type.
        throw new AssertionError("no detail link for " + type);
    }

    /**
     * Depth-first, pre-order search: a view matches when its tag's class is named MessageItem, it
     * has a click listener, and its private entry field holds a DeviceMessage of the wanted type.
     */
    private static View find(View v, MessageType type) throws Exception {
        Object tag = v.getTag();
        // The tag class is matched by simple name, so it need not be accessible here.
        if (tag != null && tag.getClass().getSimpleName().equals("MessageItem") && v.hasOnClickListeners()) {
            // Reflection reaches the private field; if the field is renamed, NoSuchFieldException
            // propagates out through openLog.
            java.lang.reflect.Field entry = tag.getClass().getDeclaredField("entry");
            entry.setAccessible(true);
            if (((DeviceMessage) entry.get(tag)).type == type) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Appends each visible TextView's text followed by '|', then recurses into groups. Only a
     * view's own visibility is checked.
     */
    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
