/*
 * Checks the settings tab after sign-in: the alert rows take their values from the server, the
 * account's name and phone number are shown, and changes made on the rows reach the server's
 * stored alerts. The Boot switch is turned off with a tap, then the low-disk threshold is set
 * through the capacity dialog and read back both from the server and from the row's subtitle. Each
 * change is confirmed by polling the server's account record.
 */
package com.qihoo.safe.connect.fragment;

import static com.qihoo.safe.connect.activity.AboutActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.common.SwitchSettingsItemView;
import com.qihoo.safe.connect.controller.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /** Signed in, the alert rows show the server's settings; a switch and the low-disk threshold are set on the server. */
    @Test
    public void alertSwitchAndThresholdAreSetOnTheServer() throws Exception {
        AccountServer server = StandIns.start();
        try {
            StandIns.signIn(server);
            SettingsManager.Setting malware = AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.MALWARE_EVENT);
            // The malware alert is turned off locally before the tab opens; the wait below
            // succeeds only once the server's enabled value has replaced it.
            malware.setEnabled(false, false);
            FragmentActivity main = (FragmentActivity) AppStart.launch();
            main.findViewById(R.id.tab_icon_settings).performClick();
            ViewGroup rows = main.findViewById(R.id.frame_settings_notification_list);
            // Both the setting object and the switch of the fourth row must show enabled, so the
            // model and the view have both been refreshed.
            StandIns.waitFor("the server's settings on the rows", () -> malware.isEnabled()
                    && ((CompoundButton) rows.getChildAt(3).findViewById(R.id.settings_item_switch)).isChecked());
            assertEquals("Owner", ((TextView) main.findViewById(R.id.settings_user_name)).getText().toString());
            assertTrue(((TextView) main.findViewById(R.id.settings_user_phone_number)).getText().toString().contains("13800000000"));
            // The account is looked up by the same number the phone field shows, so its alert
            // values can be polled after each tap.
            AccountServer.Account owner = server.findAccount("86 13800000000");

            tap(rows.getChildAt(0));
            // Confirms the tapped row really holds the Boot setting before its value on the server
            // is checked.
            assertEquals("Boot", ((SwitchSettingsItemView) rows.getChildAt(0)).getSettingsContainer().getKey());
            StandIns.waitFor("Boot off on the server", () -> owner.alert("Boot") == 0);

            // A fixed 310 ms pause comes before the next row is tapped, rather than a polled
            // condition.
            Thread.sleep(310);
            tap(rows.getChildAt(2));
            // Tapping the threshold row opens a DialogFragment under the tag "dialog", and its
            // views are reached through getDialog().
            DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
            ((EditText) dialog.getDialog().findViewById(R.id.capacity_edit)).setText("2.5");
            ((Spinner) dialog.getDialog().findViewById(R.id.capacity_unit)).setSelection(1);
            StandIns.waitFor("the unit", () -> true);
            dialog.getDialog().findViewById(R.id.dialog_set_button).performClick();
            // The text 2.5 with the second unit entry reaches the server as 2560, that is 2.5 ×
            // 1024, and the row's subtitle then reads "2.5 GB".
            StandIns.waitFor("the threshold on the server", () -> owner.alert("LowDiskSpaceThreshold") == 2560);
            assertEquals("2.5 GB", ((TextView) rows.getChildAt(2).findViewById(R.id.settings_item_sub_value)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
