/*
 * Shows one screenshot full screen from a ScreenshotTask parsed out of the extra_screenshot_result
 * JSON extra. The image URL is the remote base URL followed by the task's label, and the device
 * name and message date are shown only when the extras supply them. An image-loading listener
 * records whether the bitmap has finished loading, and that flag gates the save-to-gallery menu
 * item. Saving copies the PhotoView drawing cache and writes it in SaveImageTask, which reports
 * its result as a toast through the DialogHandler. Deleting rewrites the screenshot's message
 * through the scan controller and closes the screen.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.ImageSaver;
import com.qihoo.safe.connect.common.PhotoView;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.task.ScreenshotTask;
import com.qihoo.safe.connect.util.ImageLoaderHelper;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewPhotoActivity extends Activity {

    private ScreenshotTask screenshotTask;

    private PhotoView photoView;

    /**
     * The callback returns false for every message. This screen posts only TOAST_MSG messages to
     * the handler, from the save menu item and from SaveImageTask.
     */
    private ConnectApplication.DialogHandler handler = new ConnectApplication.DialogHandler(this, new ConnectApplication.MessageCallback() {

        @Override
        public boolean intercept(Message msg) {
            return false;
        }
    });

    /**
     * Holds the EXTRA_DEVICE_UID extra, which is used to look up the device here and to address
     * updateMessage when deleting; null when the extra is absent.
     */
    private String filePath = null;
    /**
     * Set false when loading starts and true only when it completes. A failed or cancelled load
     * leaves it false, so saving is refused.
     */
    private boolean imageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceInfo deviceInfo = null;

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_view_photo);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);

        UiUtils.setupTitleBar(this, getString(R.string.back_btn_text), null, R.menu.menu_action_photoview, true);

        findViewById(R.id.title_bar_layout).setBackgroundColor(getResources().getColor(android.R.color.black));

        Bundle extras = getIntent().getExtras();
        String bigImageUrl = null;
        long date = 0;

        if (extras != null) {
            String jsonData = null;

            jsonData = extras.getString("extra_screenshot_result", null);
            screenshotTask = JsonHelper.ScreenshotJson.fromJson(jsonData);
            // The label is appended directly to the base URL; no separator is added here.
            bigImageUrl = RemoteRequestHandler.getBaseUrl() + screenshotTask.label;

            filePath =  extras.getString("EXTRA_DEVICE_UID", null);
            // When no device is found, or no UID is given, deviceInfo stays null and the device
            // name label is hidden below.
            if (filePath != null)
                deviceInfo = AppState.getInstance().deviceManager.getDevice(filePath);

            date = extras.getLong("extra_msg_date", 0);
        }

        photoView = (PhotoView) findViewById(R.id.photoview);

        TextView deviceName = (TextView) findViewById(R.id.view_photo_device_name);
        TextView dateTime = (TextView) findViewById(R.id.view_photo_date);

        ImageLoaderHelper.displayImage(this, bigImageUrl, photoView, ImageLoaderHelper.ThemeMode.DARK, new ImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageLoaded = true;
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                imageLoaded = false;
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        if (deviceInfo != null)
            deviceName.setText(deviceInfo.getName());
        else
            deviceName.setVisibility(View.GONE);

        // A date of 0, whether the extra is absent or stored as 0, hides the date label. Any other
        // value is formatted in the default locale with the time_format string.
        if (date != 0) {
            Date d = new Date(date);
            SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.time_format), Locale.getDefault());
            dateTime.setText(sdf.format(d));
        } else {
            dateTime.setVisibility(View.GONE);
        }

        photoView.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_action_photoview, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        int id = item.getItemId();

        if (id == R.id.delete_photo) {
            // Deleting rewrites this screenshot's message as a READ thumbnail message with enable
            // 0. Its timestamp is the task's start time and its content is the task's JSON.
            MessageManager.DeviceMessage message = new MessageManager.DeviceMessage();
            message.enable = 0;
            message.status = MessageManager.MessageStatus.READ;
            message.type = MessageManager.MessageType.THUMBNAIL_MSG;
            message.date = screenshotTask.startTime;
            message.content = JsonHelper.ScreenshotJson.toJson(screenshotTask);

            // The last argument to updateMessage is false for this rewrite, and the screen
            // finishes right after it.
            AppState.getInstance().scanController.updateMessage(filePath, message, false);

            finish();
        } else if (id == R.id.save_to_gallery) {
            if (imageLoaded) {
                // The drawing cache is built on the UI thread, and its bitmap is handed to the
                // background task.
                photoView.buildDrawingCache();
                new SaveImageTask(this, photoView.getDrawingCache(), handler).execute();
            } else {
                // show as toast
                Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                msg.obj = getString(R.string.error_failed_to_save_gallery);
                handler.sendMessage(msg);
            }
        } else {
            // Delete and save leave consumed false, so the method returns false for them as well.
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.getInstance().pushController.trackPage(this, "Screen_View_Photo");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }

    /**
     * Because the class is static, it reaches the activity only through the context and handler
     * passed in. The save runs in doInBackground, and the toast is posted from onPostExecute.
     */
    private static class SaveImageTask extends AsyncTask<Integer, Void, Result> {

        private Context context;
        private Bitmap bitmap;
        private Handler handler;

        public SaveImageTask(Context c, Bitmap bitmap, Handler h) {
            this.bitmap = bitmap;
            this.context = c;
            this.handler = h;
        }

        @Override
        protected Result doInBackground(Integer... params) {
            return saveToGallery(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            showSaveResult(result);
        }

        /**
         * Returns code 1 when saveBitmap returns normally. A SecurityException gets the
         * write-storage message and any other exception the generic save-failure message, both
         * with code 0 and with the stack trace logged.
         */
        protected Result saveToGallery(Integer... params) {
            Result result = new Result();

            try {
                ImageSaver saver = new ImageSaver(context);
                saver.saveBitmap(bitmap);
                result.code = 1;
            } catch (SecurityException e) {
                Logger.error("Connect.ViewPhotoActivity", Log.getStackTraceString(e));
                result.code = 0;
                result.message = context.getString(R.string.error_write_external_storage);
            } catch (Exception e) {
                Logger.error("Connect.ViewPhotoActivity", Log.getStackTraceString(e));
                result.code = 0;
                result.message = context.getString(R.string.error_failed_to_save_gallery);
            }

            return result;
        }

        protected void showSaveResult(Result result) {
            super.onPostExecute(result);

            // A successful result carries no message, so the success string replaces it; on
            // failure the message set in saveToGallery is shown.
            String message = result.message;

            if (result.code == 1) {
                message = context.getString(R.string.save_gallery_successful);
            }

            // show as toast
            Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
            msg.obj = message;
            handler.sendMessage(msg);

        }
    }
}
