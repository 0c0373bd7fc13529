/*
 * Walks the Settings tab and the About screen it opens, checking that visible views are filled in.
 * After tapping the Settings tab icon, the test checks the title and the notification rows. It
 * runs assertShown over several sections, then taps the last general row to start AboutActivity.
 * That activity is built from the started intent, its version text and icon are checked, and the
 * privacy link must start a view intent for the privacy URL. assertShown walks a view tree
 * recursively, and tap sends a down/up touch pair and then idles the main looper.
 */
package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.text.TextIconDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /** The Settings tab and the About screen it opens show their texts and icons; a link opens its address. */
    @Test
    public void settingsTabOpensAboutWithItsTextsIconsAndLinks() throws Exception {
        Activity main = AppStart.launch();
        main.findViewById(R.id.tab_icon_settings).performClick();
        // Idling runs the work the tab switch posted, so the settings views exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The title is compared with an English literal, so this depends on the default-locale
        // resources.
        assertEquals("Settings", ((TextView) main.findViewById(R.id.title_bar_title)).getText().toString());
        ViewGroup notifications = main.findViewById(R.id.frame_settings_notification_list);
        // At least five notification rows are expected; more is allowed.
        assertTrue(notifications.getChildCount() >= 5);
        assertShown(notifications);
        assertShown(main.findViewById(R.id.settings_user_icon));
        assertShown(main.findViewById(R.id.settings_user_edit_btn));
        ViewGroup general = main.findViewById(R.id.frame_settings_general);
        assertShown(general);
        assertTrue(((ImageView) notifications.getChildAt(0).findViewById(R.id.settings_item_icon)).getDrawable()
                instanceof TextIconDrawable);

        // Relies on About being the last row of the general section; a row added after it would
        // open something else.
        tap(general.getChildAt(general.getChildCount() - 1));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not start activities itself, so AboutActivity is built from the intent
        // the main screen recorded.
        Activity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertShown(about.getWindow().getDecorView());
        // A literal version string, which has to change whenever the shown version changes.
        assertEquals("v3.0.0.118", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertTrue(((ImageView) about.findViewById(R.id.about_test_btn)).getDrawable() instanceof TextIconDrawable);

        about.findViewById(R.id.about_privacy).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(about.getString(R.string.url_privacy), link.getDataString());
    }

    /** Each visible text view has text and each visible image view a drawable of some size. */
    static void assertShown(View view) {
        // Invisible or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Failure messages use the resource entry name, or the class's simple name when the view
        // has no id.
        String name = view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                : view.getResources().getResourceEntryName(view.getId());
        // CompoundButton extends TextView; it is excluded so switches and check boxes without a
        // label pass.
        if (view instanceof TextView && !(view instanceof CompoundButton)) {
            assertTrue(name + " has no text", ((TextView) view).getText().length() > 0);
        } else if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            assertNotNull(name + " has no image", drawable);
            assertTrue(name + " image has no size", drawable.getIntrinsicWidth() > 0);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertShown(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A finger down and up on the view, as the settings rows take their clicks. */
    public static void tap(View view) {
        // Both events share one down time and event time; (1,1) lies inside the view, and meta
        // state 0 means no modifier keys.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // View posts its click on ACTION_UP, so the looper must idle before the click has any
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
