/*
 * Lets the user choose a new password, entered twice, and sends it to the server as an account
 * profile update. Input filters on the first field cap its length and strip characters that
 * PasswordChecker rejects, toasting through the dialog handler in either case. Text watchers keep
 * the strength meter, rule hint, confirm field and submit button in step: the confirm field is
 * enabled only above strength level 1, and submit is enabled only when both fields match. On
 * submit, the request goes through RemoteRequestHandler behind a progress dialog. A
 * SET_PASSWORD_OK reply saves any returned token, clears the forced-logout flag and finishes with
 * RESULT_OK. When launched with key_block_back, leaving by back needs a second press within 4
 * seconds.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.PasswordStrengthVerifierLayout;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.PasswordChecker;
import com.qihoo.safe.connect.util.PreferencesHelper;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import qh.connect.adm.Adm;

public class SetupPasswordActivity extends Activity implements View.OnClickListener {

    private EditText passwordEdit;
    private EditText confirmPasswordEdit;

    /**
     * Icon shown while the password is masked. hidePasswordIcon is shown while the password is
     * visible.
     */
    private Drawable showPasswordIcon;
    private Drawable hidePasswordIcon;

    /**
     * The last back-press hint toast, kept so that the second press can cancel it.
     */
    private Toast toast;

    private UiUtils.TouchFeedback touchListener = new UiUtils.TouchFeedback();
    /**
     * Current password taken from the launch extras. It is sent with the request and compared
     * against the new password, and stays null when not supplied.
     */
    private String oldPassword = null;
    /**
     * When true, back needs a double press, and the forced-logout preference is stored on open.
     */
    private boolean blockBack = false;
    private ConnectApplication.DialogHandler handler = new ConnectApplication.DialogHandler(this, null);

    /**
     * Time of the last back press that showed the hint toast, in milliseconds. A value of 0 means
     * the first press always shows the toast.
     */
    private long lastBackTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_setup_password);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);
        UiUtils.setupTitleBar(this, getString(R.string.set_up_password_hint), null, 0, true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            oldPassword = bundle.getString("key_old_password");
            blockBack = bundle.getBoolean("key_block_back", false);
        }
        if (blockBack) {
            // Stored as soon as the screen opens. The success path in onClick is the only place
            // here that sets it back to false.
            PreferencesHelper.putConnectBoolean(this, "pref_k_force_logout", true);
        }

        initViews();
    }

    private void updateEyeIcon(ImageView eysView) {
        // Masking is detected by identity with the shared PasswordTransformationMethod instance.
        // onClick swaps between this instance and the HideReturnsTransformationMethod instance.
        if (passwordEdit.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
            eysView.setImageDrawable(showPasswordIcon);
        } else {
            eysView.setImageDrawable(hidePasswordIcon);
        }
    }

    private void initViews() {
        passwordEdit = (EditText) findViewById(R.id.setup_password_edit);
        confirmPasswordEdit = (EditText) findViewById(R.id.setup_password_again_edit);
        // Filters run in array order: the length cap comes first, and the character check then
        // sees only what survived it.
        passwordEdit.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_length)) {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // LengthFilter returns null to accept the input unchanged, and a replacement
                    // sequence otherwise.
                    CharSequence ret = super.filter(source, start, end, dest, dstart, dend);
                    if (ret != null) { // input was cut by the length limit
                        Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                        msg.obj = getString(R.string.error_password_is_over_max);
                        handler.sendMessage(msg);
                    }
                    return ret;
                }
            },
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    CharSequence originalStr = source;
                    CharSequence filteredStr = null;
                    // Example: pasting four characters where PasswordChecker rejects the third
                    // keeps the other three in order, sets valid to false, and sends a single
                    // toast for the whole paste.
                    StringBuilder filteredStringBuilder = new StringBuilder(end - start);
                    boolean valid = true;
                    for (int i = start; i < end; i++) {
                        char c = source.charAt(i);
                        if (isValidChar(c)) {
                            filteredStringBuilder.append(c);
                        } else {
                            valid = false;
                        }
                    }
                    if (!valid) {
                        Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                        msg.obj = getString(R.string.qihoo_account_message_password_invalid_character);
                        handler.sendMessage(msg);
                        // When the source is Spanned, the shortened text is wrapped in a
                        // SpannableString and spans are copied onto it.
                        if (originalStr instanceof Spanned) {
                            SpannableString sp = new SpannableString(filteredStringBuilder);
                            TextUtils.copySpansFrom((Spanned) originalStr, start, filteredStringBuilder.length(), null, sp, 0);
                            filteredStr = sp;
                        } else {
                            filteredStr = filteredStringBuilder;
                        }
                    }
                    // Returning null tells the framework to keep the source as typed, which
                    // happens whenever every character passed.
                    return filteredStr;
                }

                private boolean isValidChar(char c) {
                    // Each character is checked on its own by wrapping it in a one-character
                    // string.
                    return ! PasswordChecker.hasIllegalChar(String.valueOf(c));
                }
            },
        });

        final TextView passwordTips = (TextView) findViewById(R.id.setup_password_rule);
        final TextView confirmPasswordTips = (TextView) findViewById(R.id.setup_password_confirm_password_status);
        confirmPasswordTips.setVisibility(View.INVISIBLE);
        // The rule text is formatted with the fixed number 8. It is reused whenever the strength
        // check returns code 11.
        final String rule = String.format(getString(R.string.set_up_password_rule), Integer.valueOf(8));
        passwordTips.setText(rule);
        final PasswordStrengthVerifierLayout strengthVerifier = (PasswordStrengthVerifierLayout) findViewById(R.id.setup_password_verifier);
        // The meter starts at 0, matching the empty field.
        strengthVerifier.setStrength(0);
        hidePasswordIcon = IconFont.createSmallIcon(this, R.string.ic_eye_hide, ContextCompat.getColor(this, R.color.colorKeyText));
        showPasswordIcon = IconFont.createSmallIcon(this, R.string.ic_eye, ContextCompat.getColor(this, R.color.colorKeyText));
        final ImageView eyesView = (ImageView) findViewById(R.id.setup_password_eys_switch);
        updateEyeIcon(eyesView);
        eyesView.setOnTouchListener(touchListener);
        eyesView.setOnClickListener(this);
        final TextView verifyButton = (TextView) findViewById(R.id.setup_password_verify_btn);
        verifyButton.setOnTouchListener(touchListener);
        verifyButton.setOnClickListener(this);

        // The confirm field and submit button start disabled. Only the password watcher can enable
        // the confirm field, and only once the strength level exceeds 1.
        UiUtils.disableEditText(confirmPasswordEdit);
        UiUtils.disableButton(verifyButton, R.drawable.radius_rectangle_disable_btn);

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the password resets the meter and disables the confirm field and
                // button. confirmPasswordTips is left as it was.
                if (editable.toString().length() == 0) {
                    strengthVerifier.setStrength(0);
                    UiUtils.disableEditText(confirmPasswordEdit);
                    UiUtils.disableButton(verifyButton, R.drawable.radius_rectangle_disable_btn);
                } else {
                    // The match check runs only when the confirm field already holds text. An
                    // empty confirm field is handled by the strength branch below.
                    if (confirmPasswordEdit.getText().length() > 0) {
                        // user is already entering confirmed password, check if it matches password
                        if (! editable.toString().equals(confirmPasswordEdit.getText().toString())) {
                            confirmPasswordTips.setVisibility(View.VISIBLE);
                            UiUtils.disableButton(verifyButton, R.drawable.radius_rectangle_disable_btn);
                        } else {
                            confirmPasswordTips.setVisibility(View.INVISIBLE);
                            UiUtils.enableButton(verifyButton, R.drawable.radius_rectangle_blue);
                        }
                    }

                    // Strength is rechecked on every edit, and the returned level also drives the
                    // meter.
                    PasswordChecker.StrengthResult result = PasswordChecker.checkStrength(editable.toString());
                    strengthVerifier.setStrength(result.level);

                    // At level 1 or below, the confirm field stays disabled and a hint is chosen
                    // by result.code. Codes other than 11 to 14 leave the previous hint text in
                    // place.
                    if (result.level <= 1) {
                        UiUtils.disableEditText(confirmPasswordEdit);
                        passwordTips.setVisibility(View.VISIBLE);
                        switch (result.code) {
                            case 11:
                                passwordTips.setText(rule);
                                break;
                            case 12:
                                passwordTips.setText(R.string.qihoo_account_message_password_invalid_same_character);
                                break;
                            case 13:
                                passwordTips.setText(R.string.qihoo_account_message_password_invalid_sequence);
                                break;
                            case 14:
                                passwordTips.setText(R.string.qihoo_account_message_password_invalid_character);
                                break;
                        }
                    } else {
                        // Above level 1 the confirm field is enabled. The button follows whether
                        // the confirm text equals the password, so an empty or mismatched confirm
                        // field keeps it disabled.
                        UiUtils.enableEditText(confirmPasswordEdit);
                        passwordTips.setVisibility(View.INVISIBLE);
                        if (confirmPasswordEdit.getText().toString().equals(editable.toString())) {
                            UiUtils.enableButton(verifyButton, R.drawable.radius_rectangle_blue);
                        } else {
                            UiUtils.disableButton(verifyButton, R.drawable.radius_rectangle_disable_btn);
                        }
                    }
                }
            }
        });

        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit of the confirm field re-compares it with the password, and sets the
                // mismatch hint and the button state together.
                if (passwordEdit.getText().toString().equals(editable.toString())) {
                    UiUtils.enableButton(verifyButton, R.drawable.radius_rectangle_blue);
                    confirmPasswordTips.setVisibility(View.INVISIBLE);
                } else {
                    UiUtils.disableButton(verifyButton, R.drawable.radius_rectangle_disable_btn);
                    confirmPasswordTips.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.setup_password_eys_switch:
                // Switches between masked and plain display, then moves the cursor to the end and
                // updates the eye icon.
                if (passwordEdit.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordEdit.setSelection(passwordEdit.length());
                updateEyeIcon((ImageView) view);
                break;

            case R.id.setup_password_verify_btn:
                Logger.debug("Connect.SetupPasswordActivity", "Set password requested");
                // Without a user token the click does nothing.
                if (AppState.getInstance().mainController.getUserToken() != null) {
                    // The fields are compared again here. A new password equal to oldPassword is
                    // also refused. Both cases show a toast and send no request.
                    if (! passwordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
                        Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                        msg.obj = getString(R.string.error_set_up_password_not_match);
                        handler.sendMessage(msg);
                    } else if (oldPassword != null && oldPassword.equals(passwordEdit.getText().toString())) {
                        Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                        msg.obj = getString(R.string.error_identifier_password);
                        handler.sendMessage(msg);
                    } else {
                        // Progress starts before sending, and the reply handler stops it before
                        // acting on the result.
                        Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
                        handler.sendMessage(msg);

                        Adm.ClientMessage clientMessage = ProtobufHelper.buildSetAccountProfileRequest(
                                AppState.getInstance().mainController.getUserToken(), null, null,
                                oldPassword, passwordEdit.getText().toString()
                        );
                        RemoteRequestHandler.getInstance().sendClientMessage(clientMessage,
                                new RemoteRequestHandler.ResponseCallback() {
                                    @Override
                                    public void onResponse(byte[] data) {
                                        ResponseCallback.Result result = new ResponseCallback.Result();
                                        // parseServerMessage fills result. serverMessage is only
                                        // read when result.code is 1.
                                        Adm.ServerMessage serverMessage = ProtobufHelper.parseServerMessage(
                                                data, Adm.ServerMessage.Type.ACCOUNT_PROFILE, result
                                        );
                                        Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG);
                                        handler.sendMessage(msg);
                                        if (result.code == 1) {
                                            if (serverMessage.getAccountProfileCtx().getType() == Adm.ServerMessage.AccountProfileContext.Type.SET_PASSWORD_OK) {
                                                AppState.getInstance().pushController.trackEvent(SetupPasswordActivity.this, "UserPassword", "Done");
                                                // A non-null returned token replaces the stored one,
                                                // and the profile is saved.
                                                if (serverMessage.getAccountProfileCtx().getToken() != null) {
                                                    AppState.getInstance().mainController.setUserToken(serverMessage.getAccountProfileCtx().getToken());
                                                    AppState.getInstance().mainController.saveProfile();
                                                }
                                                // On success the password is marked as set and the
                                                // forced-logout flag is cleared.
                                                // broadcastLogout(257) is then sent through the main
                                                // controller, and the activity closes with
                                                // RESULT_OK.
                                                AppState.getInstance().passwordSet = true;
                                                PreferencesHelper.putConnectBoolean(SetupPasswordActivity.this, "pref_k_force_logout", false);
                                                AppState.getInstance().mainController.broadcastLogout(257);
                                                setResult(Activity.RESULT_OK);
                                                SetupPasswordActivity.this.finish();
                                            } else if (serverMessage.getAccountProfileCtx().getType() == Adm.ServerMessage.AccountProfileContext.Type.SET_PASSWORD_FAILED) {
                                                Message dmsg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                                                dmsg.obj = getString(R.string.error_set_up_password);
                                                handler.sendMessage(dmsg);
                                                Logger.warn("Connect.SetupPasswordActivity", "Set password, Response: " + serverMessage.toString());
                                            } else {
                                                Message dmsg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                                                dmsg.obj = result.message;
                                                handler.sendMessage(dmsg);
                                                Logger.warn("Connect.SetupPasswordActivity", "Set password, Response: " + serverMessage.toString());
                                            }
                                        } else {
                                            Message dmsg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                                            dmsg.obj = getString(R.string.error_set_up_password);
                                            handler.sendMessage(dmsg);
                                        }
                                    }
                                }
                        );
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.getInstance().pushController.trackPage(this, "Screen_Setup_Password");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }

    @Override
    public void onBackPressed() {
        if (blockBack) {
            // Example: a first press at t=10000 shows the toast and records 10000. A press at
            // 12000 fails the test (10000 < 8000 is false) and exits. A press at 15000 passes it
            // (10000 < 11000) and shows the toast again.
            if (lastBackTime < System.currentTimeMillis() - 4000L) {
                toast = Toast.makeText(this, getString(R.string.back_close), Toast.LENGTH_LONG);
                toast.show();
                lastBackTime = System.currentTimeMillis();
            } else {
                if (toast != null) toast.cancel();
                // The second press closes this activity and its dialogs through ConnectApplication
                // before the default back handling runs.
                ConnectApplication.finishActivityAndDialogs(this);
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
