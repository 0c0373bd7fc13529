/*
 * Shows the app's about screen: a custom title bar, the installed version name, a set of tappable
 * views that each open a URL, and a logo icon and fan-page links chosen by the locale's country.
 * bindUrl stores each URL in its view's tag and sends clicks to onClick, which opens it with an
 * ACTION_VIEW intent. Page tracking starts in onResume and the session is reported in onPause.
 */
package com.qihoo.safe.connect.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.text.TextIconDrawable;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.Locale;

public class AboutActivity extends Activity implements View.OnClickListener {
    private String logTag = "Connect.AboutActivity";

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and its layout is set
        // with setFeatureInt after it; Android refuses a feature request once content has been
        // added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_about);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);

        findViewById(R.id.title_bar_layout).setBackgroundColor(Color.TRANSPARENT);

        UiUtils.setupTitleBar(this, getString(R.string.title_activity_about), null, 0, true);

        TextView versionText = (TextView) findViewById(R.id.about_version);
        PackageManager manager = this.getPackageManager();
        try {
            // Reads this package's own info, so a versionName of "2.1" shows as "v2.1"; if the
            // lookup fails, the text keeps whatever the layout set.
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionText.setText("v" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageView vkFanPage = (ImageView) findViewById(R.id.about_vk_fan_page);
        ImageView fanPage = (ImageView) findViewById(R.id.about_fan_page);
        ImageView testBtn = (ImageView) findViewById(R.id.about_test_btn);

        // Views missing from the layout come back null, and bindUrl skips them.
        bindUrl(findViewById(R.id.about_website), getString(R.string.url_web));
        bindUrl(fanPage, getString(R.string.url_fan_page));
        bindUrl(findViewById(R.id.about_mail), getString(R.string.url_email));
        bindUrl(findViewById(R.id.about_eula), getString(R.string.url_eula));
        bindUrl(findViewById(R.id.about_privacy), getString(R.string.url_privacy));
        bindUrl(findViewById(R.id.about_user_experience_program), getString(R.string.url_usability_program));
        bindUrl(vkFanPage, getString(R.string.url_vk_fan_page));

        TextIconDrawable drawable;
        // Compares the configured country code, upper-cased, with "CN". China hides the VK page
        // and uses the CN logo, "RU" shows the VK page, and every other country hides it. The fan
        // page is visible in all three branches.
        if(getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.getDefault()).equals(Locale.CHINA.getCountry().toUpperCase(Locale.getDefault()))) {
            vkFanPage.setVisibility(View.GONE);

            fanPage.setVisibility(View.VISIBLE);
            drawable = IconFont.createSmallIcon(this, R.string.ic_logo_connect_cn, ContextCompat.getColor(this, R.color.colorIconDefault));
        }
        else if(getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.getDefault()).equals("RU")) {
            vkFanPage.setVisibility(View.VISIBLE);

            fanPage.setVisibility(View.VISIBLE);
            drawable = IconFont.createSmallIcon(this, R.string.ic_logo_connect, ContextCompat.getColor(this, R.color.colorIconDefault));
        }
        else {
            vkFanPage.setVisibility(View.GONE);

            fanPage.setVisibility(View.VISIBLE);
            drawable = IconFont.createSmallIcon(this, R.string.ic_logo_connect, ContextCompat.getColor(this, R.color.colorIconDefault));
        }

        testBtn.setImageDrawable(drawable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts page tracking under a fixed screen name; onPause reports the session.
        AppState.getInstance().pushController.trackPage(this, "Screen_About");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }

    /**
     * One static touch-feedback listener is shared by every bound view, across all instances of
     * this screen.
     */
    private static final UiUtils.TouchFeedback touchListener = new UiUtils.TouchFeedback();
    /**
     * Stores the URL in the view's tag so the single onClick handler can tell views apart without
     * a listener per view.
     */
    private void bindUrl(View view, String url) {
        if(view != null) {
            view.setTag(url);
            view.setOnTouchListener(touchListener);
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the tag's URL with whatever app handles ACTION_VIEW. If none is installed, a short
        // toast is shown; any other failure, such as a missing or non-String tag, is only logged.
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));
            this.startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.error_url_not_access), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.debug(logTag, Log.getStackTraceString(e));
        }
    }
}
