/*
 * Lets the user pick a country code from a searchable list and returns it to the caller. The list
 * comes from CountryCodeAdapter, and each search-box edit is normalized and passed to the
 * adapter's filter. Tapping a row puts the chosen code in a result intent under country_code with
 * RESULT_OK, then finishes. The home button finishes without setting a result, so the caller
 * receives RESULT_CANCELED. Page tracking starts in onResume and the session is reported in
 * onPause.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.CountryCodeAdapter;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.Locale;

/**
 * Pick Country Code.
 */
public class CountryCodeSelectActivity extends Activity {
    private Activity activity;
    private Context appContext;
    private ListView countryList;
    private EditText searchBox = null;
    private CountryCodeAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to set window title bar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom title must be requested before setContentView, and setFeatureInt must follow
        // it.
        setContentView(R.layout.activity_pick_country_code);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);

        activity = this;
        appContext = getApplicationContext();

        UiUtils.setTitleBar(this, appContext.getString(R.string.country_select_title), null, 0, true);

        searchBox = (EditText) findViewById(R.id.country_code_search_box);
        countryList = (ListView) findViewById(R.id.country_list);

        // The search icon is set on the search box and tinted with the action-subject color.
        IconFont.setIcon(searchBox, R.string.ic_search, ContextCompat.getColor(this, R.color.colorActionSubject));
        adapter = new CountryCodeAdapter(this);
        countryList.setAdapter(adapter);

        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position is resolved through the adapter, so the code comes from
                // whichever rows the adapter currently holds after filtering.
                String country = adapter.getCountryCode(i);
                Logger.debug("PickCountryCodeActivity", "country: " + country);
                Intent intent = new Intent();
                intent.putExtra("country_code", country);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Each edit is trimmed and lower-cased in the default locale, so " Fr " filters as
                // "fr". Filter.filter runs the filtering asynchronously and publishes the results
                // to the adapter.
                String key = charSequence.toString().trim().toLowerCase(Locale.getDefault());
                adapter.getFilter().filter(key);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finishing without setResult leaves the result as RESULT_CANCELED, which tells the
            // caller that nothing was chosen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.getInstance().pushController.trackPage(this, "Screen_Country_Selection");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }
}
