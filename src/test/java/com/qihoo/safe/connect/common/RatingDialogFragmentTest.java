/*
 * Checks that the rating dialog's rate button opens the app's store page and removes the dialog.
 * The test first registers a Play Store activity for the market view intent with the shadow
 * package manager, so that intent can resolve to a component. It then shows the dialog, clicks
 * rate, and reads the next started activity.
 */
package com.qihoo.safe.connect.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.ConnectActivity;
import com.qihoo.safe.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingDialogFragmentTest {
    /** The rating dialog's rate button opens the app's page in the Play Store and closes the dialog. */
    @Test
    public void rateOpensThePlayStore() throws Exception {
        ConnectActivity main = (ConnectActivity) AppStart.launch();
        String page = "market://details?id=" + main.getPackageName();
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Without this entry, Robolectric's package manager knows no activity for the market
        // intent, so it would have nothing to resolve the intent to.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), store);

        main.showRatingDialog();
        // The fragment transaction that shows the dialog runs on the main looper, so the looper
        // must be idled before findFragmentByTag can see the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        RatingDialogFragment rating = (RatingDialogFragment) main.getSupportFragmentManager().findFragmentByTag("rating");
        assertTrue(rating.getDialog().isShowing());
        rating.getDialog().findViewById(R.id.dialog_rating_action_rate).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(page, opened.getDataString());
        // The started intent names the store's package, so the rate action must target the Play
        // Store directly rather than leave the choice of app open.
        assertEquals("com.android.vending", opened.getComponent().getPackageName());
        // A null lookup after idling shows that the click removed the fragment and did not merely
        // hide its dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rating"));
    }
}
