/*
 * Drives the confirmation-code step. The shared TimerService wait controls the resend link:
 * countdown re-posts itself each second while seconds remain, and it is restarted after each
 * successful resend. The verify button is enabled only while the field has text. Verifying builds
 * an authenticator from mainController's pending auth and runs VerifyPasswordTask; its
 * CodeVerifyCallback finishes the screen and, outside association mode, completes the login. An
 * SmsReceiver registered for the screen's lifetime posts incoming codes to the handler.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.SmsReceiver;
import com.qihoo.safe.connect.controller.VerifyPasswordTask;
import com.qihoo.safe.connect.controller.auth.Authenticator;
import com.qihoo.safe.connect.controller.auth.VerificationCodeAuth;
import com.qihoo.safe.connect.controller.auth.VerificationCodeForAssociation;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.service.TimerService;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

/**
 * Asks for the confirmation code sent to the pending phone number or email and checks it with
 * VerifyPasswordTask: VerificationCodeAuth signs in, VerificationCodeForAssociation (with
 * EXTRA_ASSOCIATION_MODE) links the number or address to the account. A code arriving by SMS is
 * filled in. A new code can be requested once the wait (TimerService) is over; skip_time_counter
 * keeps the running wait instead of starting a new one. With request_set_password (forgotten
 * password) the new password is asked for right after sign-in. Returns RESULT_OK on success.
 */
public class PasswordActivity extends Activity implements OnClickListener {
    private final String logTag = "Connect.PasswordActivity";
    /**
     * Seconds to wait before another code may be requested.
     */
    private static final int RESEND_WAIT_SECONDS = 60;

    private EditText codeField;
    private TextView verifyButton;
    private TextView resendButton;
    private boolean setPassword = false;
    private boolean associationMode = false;
    private String password = null;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private SmsReceiver smsReceiver;
    /**
     * One touch-feedback listener shared by both buttons.
     */
    private UiUtils.TouchFeedback touchListener = new UiUtils.TouchFeedback();

    /**
     * 4097 carries a code read from an SMS (SmsReceiver).
     */
    private ConnectApplication.DialogHandler handler = new ConnectApplication.DialogHandler(this, new ConnectApplication.MessageCallback() {
        @Override
        public boolean intercept(Message msg) {
            // Puts the SMS code into the field with the cursor at the end; the text watcher then
            // enables verify.
            if (msg.what == 4097 && msg.obj instanceof String) {
                codeField.setText((String) msg.obj);
                codeField.setSelection(codeField.getText().length());
                return true;
            }
            // Every other message goes to DialogHandler's defaults.
            return false;
        }
    });

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            // Reads the shared remaining time on each tick instead of counting itself, so a wait
            // started elsewhere shows correctly. For example, 60 left shows the countdown and
            // disables the link, and 0 restores it.
            int left = TimerService.getRemainingSeconds();
            if (left > 0) {
                resendButton.setText(getString(R.string.resend_code_countdown, left));
                resendButton.setEnabled(false);
                // Re-posts itself until the wait reaches zero; onDestroy removes a pending run.
                handler.postDelayed(this, 1000);
            } else {
                resendButton.setText(R.string.resend_code_text);
                resendButton.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same screen shape as UserPasswordActivity: account, one field, verify and a link below.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_user_password);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);
        UiUtils.setupTitleBar(this, getString(R.string.confirmation_code_title), null, 0, true);

        // Paired with unregisterActivityHandler in onDestroy.
        AppState.getInstance().mainController.registerActivityHandler(this, handler);

        Bundle extra = getIntent().getExtras();
        boolean skipTimer = false;
        if (extra != null) {
            setPassword = extra.getBoolean("request_set_password", false);
            associationMode = extra.getBoolean("EXTRA_ASSOCIATION_MODE", false);
            // Kept for resend requests, which pass it on to requestConfirmationCode.
            password = extra.getString("EXTRA_PASSWORD");
            skipTimer = extra.getBoolean("skip_time_counter", false);
        }

        ((TextView) findViewById(R.id.user_password_phone_number)).setText(
                AppState.getInstance().mainController.getPendingAccount());

        codeField = (EditText) findViewById(R.id.user_password_edit);
        codeField.setHint(R.string.confirmation_code_hint);
        // Numeric input only, since the code is entered as digits.
        codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Verify is enabled whenever the field holds at least one character.
                if (s.length() > 0)
                    UiUtils.enableWithBackground(verifyButton, R.drawable.radius_rectangle_blue);
                else
                    UiUtils.disableWithBackground(verifyButton, R.drawable.radius_rectangle_disable_btn);
            }
        });

        verifyButton = (TextView) findViewById(R.id.user_password_verify_btn);
        verifyButton.setOnTouchListener(touchListener);
        verifyButton.setOnClickListener(this);
        // Starts disabled because the field starts empty.
        UiUtils.disableWithBackground(verifyButton, R.drawable.radius_rectangle_disable_btn);

        resendButton = (TextView) findViewById(R.id.forget_password_btn);
        // The layout's forgot-password link is reused as the resend link.
        resendButton.setVisibility(View.VISIBLE);
        resendButton.setOnTouchListener(touchListener);
        resendButton.setOnClickListener(this);

        // A code was just sent for this account unless the caller keeps the running wait.
        if (!skipTimer) {
            TimerService.start(RESEND_WAIT_SECONDS);
        }
        // Runs once directly so the label is right before the first second passes.
        countdown.run();

        smsReceiver = new SmsReceiver(handler);
        // Listens for incoming SMS so a received code can be filled in.
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.getInstance().pushController.trackPage(this, "Screen_Confirmation_Code");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(smsReceiver);
        // Keeps countdown from touching the views after destroy.
        handler.removeCallbacks(countdown);
        AppState.getInstance().mainController.unregisterActivityHandler(this);
        handler.dismissProgress();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_password_verify_btn: {
                Authenticator auth;
                // The authenticator type decides between sign-in and linking. The task's last
                // argument is true only when signing in.
                if (associationMode)
                    auth = new VerificationCodeForAssociation(AppState.getInstance().mainController.getPendingAuth());
                else
                    auth = new VerificationCodeAuth(AppState.getInstance().mainController.getPendingAuth());
                VerifyPasswordTask task = new VerifyPasswordTask(this, auth, new CodeVerifyCallback(), !associationMode);
                // The code is trimmed before it is checked.
                task.execute(codeField.getText().toString().trim());
            }
            break;

            case R.id.forget_password_btn:
                AppState.getInstance().pushController.trackEvent(this, "SignIn", "Resend_Code");
                // A resend uses the same association mode and password as the screen was opened
                // with.
                AppState.getInstance().mainController.requestConfirmationCode(associationMode, password, new ResponseCallback() {
                    @Override
                    public void onStart() {
                        handler.sendMessage(handler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG));
                    }

                    @Override
                    public void onResult(Result result) {
                        handler.sendMessage(handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG));
                        // On success a new wait starts and countdown is posted, which disables the
                        // link. On failure the link stays enabled and the message is shown.
                        if (result.code == 1) {
                            TimerService.start(RESEND_WAIT_SECONDS);
                            handler.post(countdown);
                        } else {
                            Message message = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                            message.obj = result.message;
                            handler.sendMessage(message);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Code 1 is success. Otherwise the message is shown as a toast and the field is cleared.
     */
    private class CodeVerifyCallback extends ResponseCallback {

        @Override
        public void onStart() {
            handler.sendMessage(handler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG));
        }

        @Override
        public void onResult(Result result) {
            // A failure stops the dialog here. On success the dialog stays up until either
            // association returns or completeLogin answers.
            if (result.code != 1) {
                handler.sendMessage(handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG));
                Message message = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                message.obj = result.message;
                handler.sendMessage(message);
                codeField.setText("");
                AppState.getInstance().pushController.trackEvent(PasswordActivity.this, "ConfirmationCode", "Wrong");
                return;
            }

            AppState.getInstance().pushController.trackEvent(PasswordActivity.this, "ConfirmationCode", "Correct");
            // Clears the shared wait, because this code has been accepted.
            TimerService.clearRemainingSeconds();
            // The result is set and finish called first; the login work below still runs in this
            // callback afterwards.
            setResult(Activity.RESULT_OK);
            finish();
            if (associationMode) {
                handler.sendMessage(handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG));
                return;
            }

            // Signed in: the login screens close, then the session is completed.
            AppState.getInstance().mainController.broadcastLogout(Activity.RESULT_OK);
            // Forgotten password: the set-password screen starts from the application context,
            // which needs NEW_TASK, and key_block_back is set on it.
            if (setPassword) {
                Intent setup = new Intent(AppState.getInstance().application, SetupPasswordActivity.class);
                setup.putExtra("key_block_back", true);
                setup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(setup);
            }
            // Result code 0 is shown as a warning toast; the loading dialog is stopped for every
            // result.
            AppState.getInstance().mainController.completeLogin(PasswordActivity.this, new ResponseCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(Result result) {
                    if (result.code == 0) {
                        Message message = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                        message.obj = result.message;
                        handler.sendMessage(message);
                        Logger.warn(logTag, "completeLogin(), warning toast: " + message.obj);
                    }
                    handler.sendMessage(handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG));
                }
            });
        }
    }
}
