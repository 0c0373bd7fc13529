/*
 * Hosts the two sign-in fragments in a FrameLayout built in code, and registers its handler with
 * mainController for the activity's lifetime. The first fragment is chosen once from the launch
 * extras; after a recreation, the fragment manager restores the fragments already added. Results
 * from the country picker and the code screen come back here: the first is forwarded to the phone
 * fragment, the second ends the screen.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.controller.AuthController;
import com.qihoo.safe.connect.fragment.LoginByEmailFragment;
import com.qihoo.safe.connect.fragment.LoginByPhoneFragment;

/**
 * Sign-in screen hosting the phone and the email fragment; showAuthFragment switches between them
 * (LoginSwitchLayout). The fragments get the launching extras as arguments (extra_country_code,
 * extra_phone_number, extra_email, EXTRA_PASSWORD, EXTRA_ASSOCIATION_MODE) and post their progress
 * and warnings to getHandler(). It closes when sign-in completes (AuthController's message 3 or
 * the code screen's RESULT_OK). Back leaves the app unless ignore_close_app_after_back is set.
 */
public class LoginActivity extends FragmentActivity {
    private static final String TAG_PHONE = "login_by_phone";
    private static final String TAG_EMAIL = "login_by_email";

    private final ConnectApplication.DialogHandler handler = new ConnectApplication.DialogHandler(this, null);
    private int containerId;
    private boolean ignoreCloseApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The container needs an id so fragments can be added to it and restored into it.
        containerId = View.generateViewId();
        container.setId(containerId);
        setContentView(container);

        ignoreCloseApp = getIntent().getBooleanExtra("ignore_close_app_after_back", false);
        // Paired with unregisterActivityHandler in onDestroy.
        AppState.getInstance().mainController.registerActivityHandler(this, handler);

        // Only on first creation; after a recreation the fragments already exist and would
        // otherwise be added twice.
        if (savedInstanceState == null) {
            // Email is chosen only when an email is given and no phone number. With both, or with
            // neither, the phone fragment is shown.
            boolean byEmail = getIntent().getStringExtra("extra_email") != null
                    && getIntent().getStringExtra("extra_phone_number") == null;
            showAuthFragment(byEmail ? AuthController.AuthType.AUTH_BY_EMAIL : AuthController.AuthType.AUTH_BY_PHONE);
        }
    }

    public ConnectApplication.DialogHandler getHandler() {
        return handler;
    }

    /**
     * Shows the fragment of the given sign-in method, creating it on first use, and hides the
     * other one.
     */
    public void showAuthFragment(AuthController.AuthType authType) {
        // Any type other than AUTH_BY_EMAIL shows the phone fragment.
        String showTag = authType == AuthController.AuthType.AUTH_BY_EMAIL ? TAG_EMAIL : TAG_PHONE;
        String hideTag = showTag.equals(TAG_EMAIL) ? TAG_PHONE : TAG_EMAIL;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment hide = getSupportFragmentManager().findFragmentByTag(hideTag);
        if (hide != null) {
            ft.hide(hide);
        }
        Fragment show = getSupportFragmentManager().findFragmentByTag(showTag);
        if (show == null) {
            show = showTag.equals(TAG_EMAIL) ? new LoginByEmailFragment() : new LoginByPhoneFragment();
            // Each new fragment gets its own copy of the launch extras, or an empty Bundle when
            // there are none.
            show.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
            ft.add(containerId, show, showTag);
        } else {
            ft.show(show);
        }
        // commitAllowingStateLoss lets the switch happen even after the state has been saved; such
        // a switch can then be lost on restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.getInstance().pushController.trackPage(this, "Screen_Login");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppState.getInstance().mainController.unregisterActivityHandler(this);
        handler.dismissProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 20482:
                // The country picked for the phone number.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Fragment phone = getSupportFragmentManager().findFragmentByTag(TAG_PHONE);
                    // If only the email fragment was ever shown, there is no phone fragment and
                    // the picked country is dropped.
                    if (phone instanceof LoginByPhoneFragment) {
                        ((LoginByPhoneFragment) phone).selectCountry(data.getStringExtra("country_code"), null);
                    }
                }
                break;
            case 257:
                // The confirmation code was accepted.
                if (resultCode == Activity.RESULT_OK) {
                    // Passes success on to whoever started the sign-in.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Any sign-in in progress is reset before the screen goes away.
        AppState.getInstance().mainController.resetLoginInProgress();
        if (ignoreCloseApp) {
            super.onBackPressed();
        } else {
            // finishAffinity finishes this activity and those below it in the task with the same
            // affinity, which leaves the app.
            ActivityCompat.finishAffinity(this);
        }
    }
}
