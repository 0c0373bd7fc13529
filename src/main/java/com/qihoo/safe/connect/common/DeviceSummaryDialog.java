/*
 * Shows one device's name and four detail values in an untitled dialog, and lets the user rename
 * the device and open its dashboard. Touches on the two buttons go through onTouch, which dims the
 * view and, on a release inside it, hands off to onButtonClick. Both buttons route through
 * saveDeviceName, which either answers at once or sends a rename request to the server and reports
 * back through a ResponseCallback. A result code of 0 means failure with a message to show; code 1
 * with a Boolean payload means no request went out, so callers keep the stored name.
 */
package com.qihoo.safe.connect.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.DeviceDashboardActivity;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import qh.connect.adm.Adm;

public class DeviceSummaryDialog extends Dialog implements View.OnTouchListener
{
    // ------------ private fields ------------

    private final String logTag = "Connect.DeviceSummaryDialog";

    /**
     * Starts disabled and holds the name being edited; saveDeviceName reads its text and compares
     * it with the stored device name.
     */
    private EditText nameEdit;

    private Activity activity;
    /**
     * May be null; when set, openDashboard posts a message with what 14 to it just before
     * dismissing.
     */
    private Handler handler;
    private DeviceInfo deviceInfo = null;

    /**
     * Looked up in onCreate, so the keyboard calls in onButtonClick rely on the dialog having been
     * created first.
     */
    private InputMethodManager inputMethodManager = null;

    // ------------ event handlers ------------

    public DeviceSummaryDialog(Activity activity, Handler handler, DeviceInfo device)
    {
        super(activity);

        this.deviceInfo = device;
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content, or the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.device_info_summary_dialog);
        // A transparent window background lets only the layout's own drawn shape show.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        nameEdit = (EditText) findViewById(R.id.summary_device_name_edit);
        nameEdit.setText(deviceInfo.getName());
        // Editing stays off until a logged-in user presses the edit button.
        nameEdit.setEnabled(false);

        View itemLayout;
        itemLayout = findViewById(R.id.device_detail_info_layout);
        ((TextView) itemLayout.findViewById(R.id.summary_os)).setText(deviceInfo.getAlias());
        ((TextView) itemLayout.findViewById(R.id.summary_processor)).setText(deviceInfo.getDisplayName());
        ((TextView) itemLayout.findViewById(R.id.summary_memory)).setText(deviceInfo.getSerialNumber());
        ((TextView) itemLayout.findViewById(R.id.summary_storage)).setText(deviceInfo.getVendor());

        ((TextView) findViewById(R.id.summary_manage_btn)).setOnTouchListener(this);
        ((ImageView) findViewById(R.id.summary_edit_name_btn)).setOnTouchListener(this);


        inputMethodManager = (InputMethodManager)AppState.getInstance().application.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean eventConsumed = true;
        // Actions not listed, such as moves, return false and are left unconsumed.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Dims the pressed button as feedback until release or cancel restores it.
                v.setAlpha(0.6f);
            }
            break;
            case MotionEvent.ACTION_UP:
            {
                // A release outside the button's bounds is not a click, but it still restores
                // alpha below.
                if (UiUtils.isInside(v, event)) {
                    onButtonClick(v);
                }
            }
            // ACTION_UP has no break and falls into this case, so alpha returns to 1.0 after both
            // a release and a cancel.
            case MotionEvent.ACTION_CANCEL:
            {
                v.setAlpha(1.0f);
            }
            break;
            default:
            {
                eventConsumed = false;
            }
            break;
        }

        return eventConsumed;
    }

    // open dashboard view
    private void openDashboard()
    {
        // Marks the device trusted and stores the change through the device manager before the
        // dashboard activity is started.
        deviceInfo.setTrusted(true);
        AppState.getInstance().deviceManager.updateDevice(deviceInfo, false);

        Intent dashboardIntent = new Intent(AppState.getInstance().application.getApplicationContext(), DeviceDashboardActivity.class);
        dashboardIntent.putExtra("EXTRA_DEVICE_UID", deviceInfo.getUid());
        // Started from the owning activity with request code 5, so any result goes to that
        // activity's onActivityResult, not to this dialog.
        activity.startActivityForResult(dashboardIntent, 5);

        if (handler != null)
        {
            // Without a handler this step is skipped; the activity start and dismiss still happen.
            Message msg = handler.obtainMessage(14);
            handler.sendMessage(msg);
        }

        // Dismissed last, after the start and the message, so the dialog closes on every call.
        dismiss();
    }

    /**
     * Reports the outcome of a rename through callback, which may be null, and onStart runs first
     * on every path. Empty or blank text gives code 0 with an error message. Unchanged text, or a
     * missing user token, gives code 1 with payload true and sends nothing. Otherwise a request
     * goes to the server and the callback answers when the response arrives.
     */
    private void saveDeviceName(final ResponseCallback callback)
    {
        if (callback != null)
        {
            callback.onStart();
        }

        // device name can not be empty.
        if ((nameEdit.getText().toString() == null) ||
            (nameEdit.getText().toString().trim().length() == 0))
        {
            if (callback != null)
            {
                Result result = new Result();
                result.code = 0;
                result.message = AppState.getInstance().application.getString
                        (R.string.error_response_set_device_name);
                result.success = true;

                callback.onResult(result);
            }

            return;
        }

        // if user press the button but not change the name, just ignore it
        if (nameEdit.getText().toString().equals(deviceInfo.getName()))
        {
            Result result = new Result();
            result.code = 1;
            // The Boolean payload tells the click callbacks that no rename reached the server, so
            // they leave deviceInfo's name as it is.
            result.payload = true;
            if (callback != null)
            {
                callback.onResult(result);
            }
            return;
        }

        // Without a user token the rename is skipped but still reported as code 1 with a Boolean
        // payload, so the typed text is not stored locally.
        if (AppState.getInstance().mainController.getUserToken() != null)
        {
            // The request carries the token, the device and the edit text exactly as typed,
            // without trimming.
            Adm.ClientMessage message = ProtobufHelper.buildSetTsDeviceNameRequest(
                    AppState.getInstance().mainController.getUserToken(), deviceInfo, nameEdit.getText().toString());

            RemoteRequestHandler.getInstance().sendClientMessage(message,
                    new RemoteRequestHandler.ResponseCallback()
            {
                @Override
                public void onResponse(byte[] buffer)
                {
                    Result result = new Result();
                    Adm.ServerMessage serverMessage = ProtobufHelper.parseServerMessage(buffer,
                            Adm.ServerMessage.Type.TS_DEVICES_INFO, result);
                    // The code check comes first, so the context is read only when the parse
                    // reported code 1; any other outcome becomes code 0 with the rename error
                    // text.
                    if ((result.code != 1) || (serverMessage.getTsDevicesInfoCtx().getType() !=
                            Adm.ServerMessage.TsDevicesInfoContext.Type.SET_OK))
                    {
                        result.code = 0;
                        result.message = AppState.getInstance().application.getString
                                (R.string.error_response_set_device_name);
                    }

                    if (callback != null)
                    {
                        callback.onResult(result);
                    }
                }
            });
        }
        else
        {
            Result result = new Result();
            result.code = 1;
            result.payload = true;
            if (callback != null)
            {
                callback.onResult(result);
            }
        }
    }

    /**
     * Dispatches a confirmed button release by view id: the edit button toggles between editing
     * and saving, and the manage button saves any pending name and then opens the dashboard.
     */
    private void onButtonClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.summary_edit_name_btn:
            {
                // Without login, pressing edit only posts a reminder toast through the app's UI
                // handler.
                if (!AppState.getInstance().mainController.isLoggedIn())
                {
                    Message msg = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                    msg.obj = AppState.getInstance().application.getString
                            (R.string.warning_remind_login);
                    AppState.getInstance().uiHandler.sendMessage(msg);
                }
                else if (!nameEdit.isEnabled())
                {
                    // First press: enable editing, show the keyboard and place the cursor after
                    // the last character.
                    nameEdit.setEnabled(true);
                    nameEdit.setCursorVisible(true);
                    nameEdit.setFocusableInTouchMode(true);
                    nameEdit.requestFocus();
                    inputMethodManager.showSoftInput(nameEdit, 0);
                    nameEdit.setSelection(nameEdit.getText().length());
                }
                else
                {
                    // Second press: lock the field and hide the keyboard before saving, so the
                    // text sent is the one now shown.
                    nameEdit.setEnabled(false);

                    inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

                    saveDeviceName(new ResponseCallback()
                    {
                        @Override
                        public void onStart()
                        {
                        }

                        @Override
                        public void onResult(Result result)
                        {
                            // On failure the message is toasted and the field is reset to the
                            // stored name on the UI thread.
                            if (result.code == 0)
                            {
                                if (AppState.getInstance().uiHandler != null)
                                {
                                    Message msg = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                                    msg.obj = result.message;
                                    AppState.getInstance().uiHandler.sendMessage(msg);
                                    Logger.warn(logTag, "onClick(), warning toast: " + msg.obj);
                                }

                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        nameEdit.setText(deviceInfo.getName());
                                        nameEdit.invalidate();
                                    }
                                });
                            }
                            else if ((result.payload == null) || !(result.payload instanceof Boolean))
                            {
                                // Reached only for a server rename without a Boolean payload, so
                                // the new name is stored locally only then.
                                deviceInfo.setName(nameEdit.getText().toString());
                            }
                        }
                    });
                }

                // Tracked on every press of the edit button, whichever branch ran above, including
                // the login reminder.
                AppState.getInstance().pushController.trackEvent(activity, "DeviceList", "Rename");
                break;
            }

            case R.id.summary_manage_btn:
            {
                // Text typed while editing is saved before the dashboard opens; if it still equals
                // the stored name, the unchanged path answers at once without a request.
                saveDeviceName(new ResponseCallback()
                {
                    @Override
                    public void onStart()
                    {
                        // Greys the manage button while the save is in progress.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                UiUtils.setDisabledBackground(v, R.drawable.radius_rectangle_disable_btn);
                            }
                        });
                    }

                    @Override
                    public void onResult(Result result)
                    {
                        if (result.code == 0)
                        {
                            if (AppState.getInstance().uiHandler != null)
                            {
                                Message msg = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                                msg.obj = result.message;
                                AppState.getInstance().uiHandler.sendMessage(msg);
                                Logger.warn(logTag, "onClick(), warning toast: " + msg.obj);
                            }
                        }
                        else if ((result.payload == null) || !(result.payload instanceof Boolean))
                        {
                            deviceInfo.setName(nameEdit.getText().toString());
                        }


                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The normal background comes back whether or not the save
                                // succeeded.
                                UiUtils.setNormalBackground(v, R.drawable.semi_circle_rectangle_manage_bg);
                            }
                        });

                        // The dashboard opens after every result, including a failed rename.
                        openDashboard();
                    }
                });

                break;
            }
        }
    }
}
