package com.qihoo.safe.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    @Test
    public void startShowsTheThreeTabsInDemoMode() throws Exception {
        Activity activity = AppStart.launch();

        assertEquals(ConnectActivity.class, activity.getClass());
        assertFalse(activity.isFinishing());
        assertNotNull(AppState.getInstance().deviceManager);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.main_demo_warning_layout).getVisibility());
    }
}
