package com.qihoo.safe.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qihoo.safe.connect.AppStart;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ModifyProfileActivityTest {
    @Test
    public void editNameAndPictureFromTheSettings() throws Exception {
        AccountServer server = StandIns.start();
        try {
            StandIns.signIn(server);
            shadowOf(AppState.getInstance().application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity main = AppStart.launch();
            StandIns.waitFor("the sign-in", AppState.getInstance().mainController::isLoggedIn);
            ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2, false);
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.settings_user_info).performClick();
            ModifyProfileActivity screen = LoginActivityTest.next(main, ModifyProfileActivity.class);
            LinearLayout root = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("Owner", ((EditText) root.getChildAt(1)).getText().toString());

            root.getChildAt(2).performClick(); // Facebook: the stand-in fails the log-in
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen.getString(R.string.error_response_operate_client), ShadowToast.getTextOfLatestToast());

            ((EditText) root.getChildAt(1)).setText("Alice");
            root.getChildAt(0).performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            picker.findViewById(R.id.dialog_gallery_btn).performClick();
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
            Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals("com.android.camera.action.CROP", crop.getAction());
            Bitmap cropped = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

            ((Button) root.getChildAt(3)).performClick();
            StandIns.waitFor("the profile saved", () -> "Alice".equals(server.findAccount("86 13800000000").name));
            assertNotNull(server.findAccount("86 13800000000").pic);
        } finally {
            server.stop();
        }
    }
}
