/*
 * Sends usage events and screen views to one of two analytics back ends, chosen on each call from
 * the device locale's country. "CN" goes to UsageReport, and every other country goes to a Google
 * Analytics Tracker. Every reporting method first checks the USABILITY_SWITCH setting from the
 * app's status controller, and sends nothing when that setting is absent or disabled. initTracker
 * must run before any non-CN report, because the tracker field stays null until then.
 */
package com.qihoo.safe.connect.controller;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.qihoo.safe.connect.AppState;
import com.qihoo.sdk.report.UsageReport;

import java.util.Locale;

public class AnalyticsReporter {
    /**
     * Created once by initTracker and reused; only the non-CN paths use it.
     */
    private Tracker tracker = null;

    public AnalyticsReporter() {
    }

    /**
     * Can be called repeatedly: the tracker is built only while it is still null, but the UsageReport
     * calls run on every call.
     */
    public void initTracker(Context context) {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
            // Exception reporting and automatic activity tracking are turned off, so only the hits
            // sent by the methods below reach Google Analytics.
            tracker.enableExceptionReporting(false);
            tracker.enableAutoActivityTracking(false);
        }
        UsageReport.setLogging(false);
        UsageReport.init(context);
    }

    public void trackEvent(Context context, String eventCategory, String eventAction) {
        // The setting is looked up twice; a null result short-circuits before isEnabled is called
        // on it.
        if (((AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH) != null) && (AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH).isEnabled()))) {
            // Devices set to China report through the domestic SDK, all others through Google Analytics.
            if (AppState.getInstance().application.getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.getDefault()).equals("CN")) {
                UsageReport.onEvent(context, eventAction, eventCategory, 1);
            } else {
                tracker.send(new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(eventAction).build());
            }
        }
    }

    /**
     * Same as trackEvent, with no behaviour of its own.
     */
    public void sendEvent(Context context, String eventCategory, String eventAction) {
        trackEvent(context, eventCategory, eventAction);
    }

    /**
     * On the CN path pageName is not passed on, since UsageReport.onPageView receives only the
     * context.
     */
    public void trackPage(Context context, String pageName) {
        if (((AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH) != null) && (AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH).isEnabled()))) {

            if (AppState.getInstance().application.getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.getDefault()).equals("CN")) {
                UsageReport.onPageView(context);
            } else {
                tracker.setScreenName(pageName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    /**
     * Only the CN path reports sessions; for other countries this call does nothing.
     */
    public void reportSession(Context context) {
        if (((AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH) != null) && (AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH).isEnabled()))) {
            if (AppState.getInstance().application.getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.getDefault()).equals("CN")) {
                UsageReport.onSession(context);
            }

        }
    }

    /**
     * Matches the non-CN branch of trackPage. It takes no Context, and on a CN device it reports
     * nothing.
     */
    public void trackScreen(String pageName) {
        if (((AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH) != null) && (AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH).isEnabled()))) {
            if (!AppState.getInstance().application.getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.getDefault()).equals("CN")) {
                tracker.setScreenName(pageName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }
}
