/*
 * Lets the user type the account password, then either checks it for the signed-in account or uses
 * it to finish a pending sign-in. Which flow runs is chosen once in onCreate from the
 * extra_verify_password intent extra. The verify button builds a UserPasswordVerification, or a
 * UserPasswordAuth on the main controller's pending auth, and runs it in a VerifyPasswordTask.
 * PasswordVerifyCallback turns the task's outcome into messages posted to the dialog handler
 * registered with the main controller, and a message with code 4100 opens the error dialog built
 * in that handler's callback. The forgot-password button offers either to request a confirmation
 * code or to restart login with the stored phone number or email.
 */
package com.qihoo.safe.connect.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.CommonDialog;
import com.qihoo.safe.connect.controller.AccountInfo;
import com.qihoo.safe.connect.controller.AuthController;
import com.qihoo.safe.connect.controller.VerifyPasswordTask;
import com.qihoo.safe.connect.controller.auth.Authenticator;
import com.qihoo.safe.connect.controller.auth.UserPasswordAuth;
import com.qihoo.safe.connect.controller.auth.UserPasswordVerification;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

/**
 * Asks the user for the account password, either to sign in or to verify it.
 */
public class UserPasswordActivity extends Activity implements TextWatcher, OnClickListener {

    private final String logTag = "Connect.UserPasswordActivity";

    /**
     * Starts disabled in setupViews and is enabled again by the field's watcher once the password
     * holds at least one character.
     */
    private TextView verifyButton;

    private EditText passwordField;

    private AccountInfo authInfo;

    /**
     * Application context used for event tracking in the callback, which in the sign-in flow runs
     * after finish() has already been called.
     */
    private Context appContext;

    /**
     * True only when the launching intent sets extra_verify_password; false selects the sign-in
     * flow. It picks the account shown, the authenticator, the forgot-password dialog and the
     * steps taken on success.
     */
    private boolean verifyPassword = false;
    /**
     * Same object as this, kept so the anonymous listeners can pass the activity to CommonDialog,
     * resumeLogin and completeLogin.
     */
    private Activity activity;
    /**
     * One touch-feedback listener is shared by the verify and forgot-password buttons.
     */
    private UiUtils.TouchFeedback touchListener = new UiUtils.TouchFeedback();

    /**
     * Registered with the main controller in onCreate and unregistered in onDestroy. The callback
     * handles code 4100 itself and returns false for every other code, so it consumes nothing
     * else.
     */
    private ConnectApplication.DialogHandler handler = new ConnectApplication.DialogHandler(this, new ConnectApplication.MessageCallback() {

        @Override
        public boolean intercept(Message msg) {
            boolean consume = false;

            switch (msg.what) {

                // wrong password
                case 4100:
                    // A new dialog is built for each 4100 message, so every failed attempt shows
                    // its own dialog.
                    final CommonDialog dialog = new CommonDialog(UserPasswordActivity.this);
                    dialog.setContent(getString(R.string.user_password_verify_error_message))
                            .setPositiveText(getString(R.string.dialog_action_ok))
                            .setPositiveListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });
                    // Cancelling, whether through the OK button or otherwise, clears the rejected
                    // password and refocuses the field. Clearing also fires the field's watcher,
                    // which disables the verify button again.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            passwordField.setText("");
                            passwordField.requestFocus();
                        }
                    });
                    dialog.show();

                    consume = true;
                    break;
            }

            return consume;
        }
    });

    /**
     * The custom title feature has to be requested before setContentView, and the title layout is
     * installed with setFeatureInt after it. The handler is registered before the views are set
     * up.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_user_password);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);
        UiUtils.setupTitleBar(this, getString(R.string.auth_login_password_title_text), null, 0, true);

        if (AppState.getInstance().mainController != null)
            AppState.getInstance().mainController.registerActivityHandler(this, handler);

        appContext = getApplicationContext();

        authInfo = AppState.getInstance().mainController.getUserInfo();

        // Missing extras leave verifyPassword false, so the screen falls back to the sign-in flow.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            verifyPassword = extra.getBoolean("extra_verify_password", false);
        }

        setupViews();
    }

    /**
     * Fills the account label, wires both buttons to onClick with touch feedback, underlines the
     * forgot-password text and leaves the verify button disabled until a character is typed.
     */
    private void setupViews() {

        TextView userPhoneNumber = (TextView) findViewById(R.id.user_password_phone_number);
        // Sign-in shows the pending account being logged into, while verification shows the
        // current account name.
        if (!verifyPassword) {
            userPhoneNumber.setText(AppState.getInstance().mainController.getPendingAccount());
        } else {
            userPhoneNumber.setText(AppState.getInstance().mainController.getAccountName());
        }

        passwordField = (EditText) findViewById(R.id.user_password_edit);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables the button, even a single space; the password is not
                // checked further here.
                if (s.length() > 0)
                    UiUtils.enableWithBackground(verifyButton, R.drawable.radius_rectangle_blue);
                else
                    UiUtils.disableWithBackground(verifyButton, R.drawable.radius_rectangle_disable_btn);
            }
        });

        TextView button = (TextView)findViewById(R.id.forget_password_btn);
        button.setVisibility(View.VISIBLE);
        button.setOnTouchListener(touchListener);
        button.setOnClickListener(this);

        verifyButton = ((TextView) findViewById(R.id.user_password_verify_btn));
        verifyButton.setOnTouchListener(touchListener);
        verifyButton.setOnClickListener(this);

        TextView text = (TextView) findViewById(R.id.forget_password_btn);
        // ORs the underline flag into the existing paint flags so the other flags are kept.
        text.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Disabled at start because the field is empty when the screen is created.
        UiUtils.disableWithBackground(verifyButton, R.drawable.radius_rectangle_disable_btn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking here and reportSession in onPause bracket each period the screen is in the
        // foreground.
        AppState.getInstance().pushController.trackPage(this, "Screen_User_Password");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the same null guard as the registration in onCreate. dismissProgress is called on
        // every destroy, whether or not a task is still running.
        if (AppState.getInstance().mainController != null)
            AppState.getInstance().mainController.unregisterActivityHandler(this);

        handler.dismissProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action; every other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each click builds a new authenticator and task, and the typed text is passed as the
            // task's parameter. The last constructor argument is true only in the sign-in flow.
            case R.id.user_password_verify_btn: {
                if (AppState.getInstance().mainController != null) {

                    Authenticator auth = null;
                    // Verification checks the password on its own, while sign-in wraps the pending
                    // auth held by the main controller.
                    if (verifyPassword)
                        auth = new UserPasswordVerification();
                    else
                        auth = new UserPasswordAuth(AppState.getInstance().mainController.getPendingAuth());

                    VerifyPasswordTask task = new VerifyPasswordTask(this, auth, new PasswordVerifyCallback(), !verifyPassword);
                    task.execute(passwordField.getText().toString());
                } else {
                    // Without a main controller nothing runs; the problem is logged and a generic
                    // auth error toast is shown.
                    Logger.error(logTag, "Null authController! Miss to create authController!");
                    Toast.makeText(this, getResources().getString(R.string.auth_normal_error), Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.forget_password_btn: {
                AppState.getInstance().pushController.trackEvent(this, "SignIn", "Forget_Password");

                final CommonDialog dialog = new CommonDialog(activity, R.style.AppDialog_light);
                // The confirmation-code dialog is used only when all three hold: verifying, phone
                // sign-in, and stored user info with no country code. Every other case gets the
                // SMS password dialog.
                if (verifyPassword && AppState.getInstance().mainController.getAuthType() == AuthController.AuthType.AUTH_BY_PHONE
                        && AppState.getInstance().mainController.getUserInfo().getCountryCode() == null) {
                    dialog.setTitle((String) null).setContent(getString(R.string.verify_password_forgot_password))
                            .setPositiveText(getString(R.string.dialog_action_ok))
                            .setNegativeText(getString(R.string.dialog_action_cancel))
                            .setPositiveListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Requests a code, passing the currently typed text, then
                                    // returns result code 256 to the caller and closes the screen.
                                    AppState.getInstance().mainController.requestConfirmationCode(true, passwordField.getText().toString(), null);
                                    setResult(256);
                                    finish();
                                }
                            })
                            .setNegativeListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    dialog.setTitle((String) null).setContent(getString(R.string.send_sms_password_dialog))
                            .setPositiveText(getString(R.string.dialog_action_ok))
                            .setNegativeText(getString(R.string.dialog_action_cancel))
                            .setPositiveListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (AppState.getInstance().mainController != null) {
                                        // Loads the stored phone or email into the pending account
                                        // to match the auth type before resumeLogin. For any other
                                        // auth type nothing is set, and login resumes with
                                        // whatever is already pending.
                                        switch (AppState.getInstance().mainController.getAuthType()) {
                                            case AUTH_BY_PHONE:
                                                AppState.getInstance().mainController.setPendingPhone(AppState.getInstance().mainController.getUserInfo().getCountryCode(), AppState.getInstance().mainController.getUserInfo().getPhoneNumber());
                                                break;
                                            case AUTH_BY_EMAIL:
                                                AppState.getInstance().mainController.setPendingEmail(AppState.getInstance().mainController.getUserInfo().getEmail());
                                                break;
                                            default:
                                                break;
                                        }
                                        AppState.getInstance().mainController.resumeLogin(activity);
                                    }
                                    dialog.dismiss();
                                    // In the sign-in flow the screen closes after login resumes;
                                    // during verification it stays open.
                                    if (!verifyPassword) finish();
                                }
                            })
                            .setNegativeListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                }
                dialog.show();
            }
            break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable editable) {

        if (passwordField.getText().toString().length() > 0) {
            UiUtils.enableButton(verifyButton);
        } else {
            UiUtils.disableButton(verifyButton);
        }

    }

    /**
     * Receives the VerifyPasswordTask outcome and acts on it only through handler, setResult and
     * finish. Code 1 takes the success path for the current flow; any other code stops progress
     * and shows either a toast or the 4100 dialog.
     */
    private class PasswordVerifyCallback extends ResponseCallback {

        @Override
        public void onStart() {
            // Posted when the task starts. Every outcome below posts code 2, except sign-in
            // success, where code 2 comes from the completeLogin callback.
            Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
            handler.sendMessage(msg);
        }

        @Override
        public void onResult(Result result) {
            if (result.code == 1) {
                if (verifyPassword) {
                    Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG);
                    handler.sendMessage(msg);

                    // Verification hands the typed password back to the caller under
                    // EXTRA_PASSWORD, with RESULT_OK.
                    Intent i = new Intent();
                    i.putExtra("EXTRA_PASSWORD", passwordField.getText().toString());
                    setResult(Activity.RESULT_OK, i);
                    finish();
                } else {
                    // Sign-in success, in order: stop the service, return RESULT_OK, finish,
                    // broadcast logout with RESULT_OK, then restore the session. Code 2 is posted
                    // only once completeLogin reports back.
                    Intent stopServiceIntent = new Intent("com.qihoo.safe.connect.service.action.STOP");
                    // The action-only intent is made explicit before it is passed to startService.
                    startService(UiUtils.toExplicitIntent(UserPasswordActivity.this, stopServiceIntent));

                    setResult(Activity.RESULT_OK);
                    finish();

                    AppState.getInstance().mainController.broadcastLogout(Activity.RESULT_OK);

                    // The activity is passed after finish() has been requested, and the callback
                    // below only posts messages to handler.
                    AppState.getInstance().mainController.completeLogin(activity, new ResponseCallback() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(Result result) {
                            // Code 0 from completeLogin is shown as a toast and logged. Code 2
                            // follows whatever the outcome.
                            if (result.code == 0) {
                                Message message = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                                message.obj = result.message;
                                handler.sendMessage(message);

                                Logger.warn(logTag, "VerifyTask(), warning toast: " + message.obj);
                            }

                            Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG);
                            handler.sendMessage(msg);
                        }

                    });

                    // The correct-password event is tracked right after completeLogin starts, not
                    // when it reports back.
                    AppState.getInstance().pushController.trackEvent(appContext, "UserPassword", "Correct");
                }

            } else {
                Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG);
                handler.sendMessage(msg);

                // A payload of Boolean true sends result.message to a toast and skips the
                // wrong-password tracking. A null, non-Boolean or false payload opens the 4100
                // dialog and records a wrong attempt.
                if (result.payload != null && result.payload instanceof Boolean && ((Boolean) result.payload)) {
                    Message message = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                    message.obj = result.message;
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage(4100);
                    handler.sendMessage(message);

                    AppState.getInstance().pushController.trackEvent(appContext, "UserPassword", "Wrong");
                }
            }
        }
    }
}
