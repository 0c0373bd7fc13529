/*
 * Checks picking a country from the login screen's country selector. Tapping the country row
 * starts the picker for a result. The search box gets " Japan " with surrounding spaces, and the
 * test waits for the list to narrow to one row and clicks it. The picker's OK result is then
 * handed back to login, whose country code field must read 81.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.qihoo.safe.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeSelectActivityTest {
    @Test
    public void searchAndPickACountryForThePhoneNumber() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.country_name_select_layout).performClick();
        // peek leaves the intent queued, so next below can still consume it; the request's intent
        // is also kept, because receiveResult matches on it.
        Intent started = shadowOf(login).peekNextStartedActivityForResult().intent;
        CountryCodeSelectActivity picker = LoginActivityTest.next(login, CountryCodeSelectActivity.class);
        ((EditText) picker.findViewById(R.id.country_code_search_box)).setText(" Japan ");
        ListView list = picker.findViewById(R.id.country_list);
        com.qihoo.safe.connect.StandIns.waitFor("the filtered list", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not return results by itself; receiveResult delivers the picker's
        // result intent to login as the answer to the original request.
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("81", ((EditText) login.findViewById(R.id.country_code_edit)).getText().toString());
    }
}
