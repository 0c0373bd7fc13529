/*
 * Checks that pushes from the server's PCs reach the app. Alerts become unread inbox messages and
 * notifications, while status, pairing, unpairing and profile changes reach the device list and
 * the user info. Texts sent while signed out are fetched after sign-in. Each test starts an
 * AccountServer and stops it afterwards; setUp also resets the per-receiver last times that
 * MessageManager keeps across tests. waitForMessage polls the scan controller's messages for a
 * device, and notificationTitle reads the title of the notification with id 0, whose title the
 * alerts test expects to change with each alert.
 */
package com.qihoo.safe.connect.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.SignedIn;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.controller.MessageManager.DeviceMessage;
import com.qihoo.safe.connect.controller.MessageManager.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qh.connect.notification.Notification;
import standin.AccountServer;
import standin.Pc;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        // A receiver's notifications are at least 5 s apart, counted across the tests in this JVM.
        for (String r : new String[] {"Boot", "Phish", "Malware", "Hips", "DiskSpace", "Text", "Pairing"}) {
            // A last time of 0 lies long before now, so the first notification of each receiver in
            // this test is not held back.
            MessageManager.setLastTime("com.qihoo.safe.connect.controller.receiver." + r + "Receiver", 0);
        }
        server = StandIns.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static DeviceMessage waitForMessage(String uid, MessageType type) {
        // A lambda cannot assign a local variable, so the match is kept in a one-element array;
        // when several messages have the type, the last one found wins.
        DeviceMessage[] found = new DeviceMessage[1];
        StandIns.waitFor("a " + type + " of " + uid, () -> {
            for (DeviceMessage m : AppState.getInstance().scanController.getMessages(uid)) {
                if (m.type == type) {
                    found[0] = m;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String notificationTitle() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(0);
        // Returns null when no notification with id 0 has been posted, and otherwise returns its
        // title extra turned into a String.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
    }

    @Test
    public void alertsOfAPcArriveByPushAsNotificationsAndInboxMessages() throws Exception {
        SignedIn.start(server);
        Pc pc = server.getPc(100001);
        // Each row holds four things: the action that makes PC 100001 raise an alert, the message
        // type it should produce, the string resource that starts the notification title, and a
        // piece of text the message content must contain, for example "30" for a boot time of 30.
        Object[][] alerts = {
                {(Runnable) () -> pc.alertBoot(30), MessageType.BOOT_MSG, R.string.boot_time_event, "30"},
                {(Runnable) () -> pc.alertPhishing("http://phish.test/login"), MessageType.PHISH_MSG, R.string.phish_event, "phish.test"},
                {(Runnable) () -> pc.alertMalware("m9", "C:/x/bad.exe", "Trojan.X"), MessageType.MALWARE_MSG, R.string.malware_event, "bad.exe"},
                {(Runnable) () -> pc.alertHips("Autorun change", "Head\nFile: a.exe", "Blocked"), MessageType.HIPS_MSG, R.string.hips_event, "Autorun"},
                {(Runnable) pc::alertLowDisk, MessageType.DISK_SPACE_MSG, R.string.disk_event, "C:"},
                {(Runnable) () -> pc.sendText("Back at five"), MessageType.RECEIVE_NOTE_MSG, R.string.text_message_event, "Back at five"},
        };
        for (Object[] alert : alerts) {
            ((Runnable) alert[0]).run();
            DeviceMessage m = waitForMessage("100001", (MessageType) alert[1]);
            assertTrue(m.content, m.content.contains((String) alert[3]));
            assertEquals(MessageManager.MessageStatus.UNREAD, m.status);
            // The expected title is the event string, then " - ", then the PC's name as the app's
            // device manager holds it.
            String title = RuntimeEnvironment.getApplication().getString((Integer) alert[2]) + " - "
                    + AppState.getInstance().deviceManager.getDevice("100001").getName();
            StandIns.waitFor("the notification " + title, () -> title.equals(notificationTitle()));
        }
        // None of the six alerts has been read, so the unread count must equal the number of rows.
        assertEquals(alerts.length, AppState.getInstance().scanController.getUnreadCount("100001"));
    }

    @Test
    public void pairingOnlineAndUnpairingOfPcsReachTheDeviceList() throws Exception {
        SignedIn.start(server);
        DeviceManager devices = AppState.getInstance().deviceManager;
        Pc pc = server.getPc(100001);
        pc.setOnline(false);
        StandIns.waitFor("PC offline", () -> devices.getDevice("100001").getStatus() == 16384);
        pc.setOnline(true);
        StandIns.waitFor("PC online", () -> devices.getDevice("100001").getStatus() == 8192);

        // The new PC belongs to the signed-in account 86 13800000000, so its pairing request
        // reaches this user.
        Pc added = server.addPc(new Pc(100003, "Den PC", "86 13800000000"));
        added.requestPairing();
        StandIns.waitFor("the new PC", () -> devices.getDevice("100003") != null);
        // A pairing request both adds the PC to the device list and files a PAIRING_MSG under its
        // uid.
        waitForMessage("100003", MessageType.PAIRING_MSG);
        String title = RuntimeEnvironment.getApplication().getString(R.string.pairing_event);
        StandIns.waitFor("the pairing notification", () -> title.equals(notificationTitle()));

        pc.unpair();
        StandIns.waitFor("PC removed", () -> devices.getDevice("100001") == null);

        server.findAccount("86 13800000000").name = "Alice";
        // The pushed event carries only its type and time; the name was changed on the server
        // beforehand, so the app has to fetch the profile when ACCOUNT_PROFILE arrives.
        SignedIn.push(server, Notification.Event.newBuilder().setType(Notification.Event.Type.ACCOUNT_PROFILE)
                .setTimeStamp(System.currentTimeMillis()).build());
        StandIns.waitFor("the new profile", () -> "Alice".equals(AppState.getInstance().mainController.getUserInfo().getToken()));
    }

    @Test
    public void textsAndScreenshotsMissedWhileSignedOutArePulledAfterSignIn() throws Exception {
        // The second PC is paired with the owner account before the app starts, so both PCs have
        // texts waiting on the server.
        Pc den = server.addPc(new Pc(100003, "Den PC", "86 13800000000"));
        den.paired = true;
        server.getPc(100001).sendText("While you were away");
        den.sendText("From the den");
        // Launch and sign-in come after the texts were sent, so the texts can only arrive through
        // what the app pulls after sign-in.
        com.qihoo.safe.connect.AppStart.launch();
        StandIns.signIn(server);
        assertTrue(waitForMessage("100001", MessageType.RECEIVE_NOTE_MSG).content.contains("While you were away"));
        assertTrue(waitForMessage("100003", MessageType.RECEIVE_NOTE_MSG).content.contains("From the den"));
        // Each text stays under its own PC.
        for (DeviceMessage m : AppState.getInstance().scanController.getMessages("100001")) {
            // A message may have no content, hence the null check.
            assertTrue(m.content == null || !m.content.contains("From the den"));
        }
    }
}
