/*
 * Shows a splash screen once per process for about one second, then fades it out. The static
 * launched flag is set when that delay ends or when markLaunched is called. Once set, later
 * onCreate calls finish at once and startSplashIfNeeded no longer starts the splash.
 * startSplashIfNeeded also skips it while the first-start preference is still true, which is its
 * default. Back presses are ignored while the splash shows.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.PreferencesHelper;

public class SplashActivity extends Activity {
    private static boolean launched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (launched) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);

        // close the splash after a short delay with a fade-out
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.finish();
                SplashActivity.this.overridePendingTransition(R.anim.no_anim, R.anim.fade_out);
                launched = true;
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
    }

    public static void startSplashIfNeeded(Activity activity) {
        if (! launched &&  ! isFirstStart(activity)) {
            Intent i = new Intent(AppState.getInstance().application.getApplicationContext(), SplashActivity.class);
            // REORDER_TO_FRONT brings an existing SplashActivity in the task forward instead of
            // starting another instance.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
        }
    }

    public static void markLaunched() {
        launched = true;
    }

    private static boolean isFirstStart(Context context) {
        return PreferencesHelper.getConnectBoolean(context, "pref_k_first_start_flag", true);
    }
}
