/*
 * Builds the welcome screen in code as a centered vertical column: a title, a description, a
 * sign-in button and a demo button. Both buttons go to one click handler, which records the
 * choice, starts sign-in if that was picked, and closes the screen. Page tracking starts in
 * onResume and is reported in onPause.
 */
package com.qihoo.safe.connect.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.PreferencesHelper;
import com.qihoo.safe.connect.util.UiUtils;

/**
 * Shown once, on the first start in demo mode (EXTRA_IS_FIRST_START): says what the app does and
 * offers to sign in or to look around with the demo PCs. Opening it clears the first-start flag.
 */
public class GettingStart extends Activity implements View.OnClickListener {
    /**
     * Kept as a field so onClick can tell the buttons apart by identity.
     */
    private Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to false, so a launch without it leaves the stored flag untouched.
        if (getIntent().getBooleanExtra("EXTRA_IS_FIRST_START", false)) {
            PreferencesHelper.putConnectBoolean(this, "pref_k_first_start_flag", false);
        }

        // 24 dp in pixels, used for the outer padding and for the gap above and below the
        // description.
        int padding = UiUtils.dp2px(this, 24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(R.string.getting_start_title);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView content = new TextView(this);
        content.setText(R.string.getting_start_content);
        content.setGravity(Gravity.CENTER);
        content.setPadding(0, padding, 0, padding);
        root.addView(content);

        signInButton = new Button(this);
        signInButton.setText(R.string.getting_start_sign_in);
        signInButton.setOnClickListener(this);
        root.addView(signInButton);

        Button demoButton = new Button(this);
        demoButton.setText(R.string.getting_start_try_demo);
        demoButton.setOnClickListener(this);
        root.addView(demoButton);

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with reportSession in onPause, so each visible stretch of the screen is tracked
        // and then reported.
        AppState.getInstance().pushController.trackPage(this, "Screen_Getting_Start");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }

    @Override
    public void onClick(View v) {
        // Any view other than the sign-in button, in practice the demo button, takes the else
        // branch.
        if (v == signInButton) {
            AppState.getInstance().pushController.trackEvent(this, "GettingStart", "Sign_In");
            // Leaves demo mode the way the demo banner does: the login screen opens.
            AppState.getInstance().mainController.reauthenticate(this, null);
        } else {
            AppState.getInstance().pushController.trackEvent(this, "GettingStart", "Demo");
        }
        // Runs for both choices; on demo, closing the screen is all that happens.
        finish();
    }
}
