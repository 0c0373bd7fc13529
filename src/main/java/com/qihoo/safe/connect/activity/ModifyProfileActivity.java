/*
 * Builds its layout in code and hands name and picture changes to ProfileEditor, which reports new
 * values back through its listeners and reports errors as toasts. The account rows use a two-step
 * result chain. The tapped row is kept in pendingFlow, UserPasswordActivity returns the password,
 * and startAccountFlow then opens the matching screen with it. Request codes 1 and 2 belong to
 * this screen; any other activity result, and every permission result, goes to the editor.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.RoundedImageView;
import com.qihoo.safe.connect.controller.AccountInfo;
import com.qihoo.safe.connect.controller.ProfileEditor;
import com.qihoo.safe.connect.util.UiUtils;

/**
 * Edits the account's name and picture with ProfileEditor: the picture from the camera or the
 * gallery (cropped), or name and picture from Facebook. Done sends the profile (ACCOUNT_PROFILE
 * SET) and returns RESULT_OK so the settings screen shows the new profile. The rows below start
 * the password change (SetupPasswordActivity) and the linking of a phone number or an e-mail
 * address (LoginActivity in association mode), each after the password is checked again
 * (UserPasswordActivity); only an account without a password sets one without the check.
 */
public class ModifyProfileActivity extends Activity implements View.OnClickListener {
    private ProfileEditor editor;
    private RoundedImageView avatarView;
    private EditText nameEdit;
    private Button facebookButton;
    private Button doneButton;
    private Button passwordButton;
    private Button linkPhoneButton;
    private Button linkEmailButton;
    /** The row whose flow waits for the password check. */
    private View pendingFlow;

    private static final int REQUEST_VERIFY_PASSWORD = 1;
    private static final int REQUEST_ACCOUNT_FLOW = 2;

    private ConnectApplication.DialogHandler handler = new ConnectApplication.DialogHandler(this, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a signed-in account, because its picture and fields are read directly below.
        AccountInfo account = AppState.getInstance().mainController.getUserInfo();

        int padding = UiUtils.dp2px(this, 16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        avatarView = new RoundedImageView(this);
        int size = UiUtils.dp2px(this, 96);
        root.addView(avatarView, new LinearLayout.LayoutParams(size, size));
        Drawable avatar = account.getAvatar();
        // Falls back to the default portrait when the account has no picture.
        avatarView.setImageDrawable(avatar != null ? avatar : getResources().getDrawable(R.drawable.icon_btn_protrait));
        avatarView.setOnClickListener(this);

        nameEdit = new EditText(this);
        nameEdit.setSingleLine(true);
        nameEdit.setHint(R.string.name_text);
        if (account.getToken() != null) {
            nameEdit.setText(account.getToken());
        }
        root.addView(nameEdit);

        facebookButton = addRow(root, R.string.profile_from_facebook);
        doneButton = addRow(root, R.string.done_text);
        passwordButton = addRow(root, R.string.change_password_text);
        linkPhoneButton = addRow(root, R.string.link_phone_number_text);
        linkEmailButton = addRow(root, R.string.link_email_text);
        setContentView(root);

        editor = new ProfileEditor(this);
        // Values from the editor, such as those loaded from Facebook, update the views. setText
        // then triggers the name watcher below, which sends the name back to the editor.
        editor.setAvatarListener(new ProfileEditor.ProfileListener() {
            @Override
            public void onNameChanged(String displayName) {
                nameEdit.setText(displayName);
            }

            @Override
            public void onAvatarChanged(Drawable drawable) {
                avatarView.setImageDrawable(drawable);
            }
        });
        editor.setErrorListener(new ProfileEditor.ErrorListener() {
            @Override
            public void onError(int code, String message) {
                Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                // A null message falls back to the generic operation error.
                msg.obj = message != null ? message : getString(R.string.error_response_operate_client);
                handler.sendMessage(msg);
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the trimmed name in the editor; Done hands the result over.
                editor.setDisplayName(s.toString().trim());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The fixed views are matched by identity. Every other click comes from one of the three
        // account rows.
        if (v == avatarView) {
            editor.pickAvatar();
        } else if (v == facebookButton) {
            // The loading dialog shows between the start and the end of the Facebook load.
            editor.loginFacebook(new ProfileEditor.LoadCallback() {
                @Override
                public void onLoadStart() {
                    handler.sendMessage(handler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG));
                }

                @Override
                public void onLoadEnd() {
                    handler.sendMessage(handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG));
                }
            });
        } else if (v == doneButton) {
            // finishEdit runs before RESULT_OK and finish, so the edit is handed over while the
            // screen still exists.
            editor.finishEdit();
            setResult(RESULT_OK);
            finish();
        } else {
            // Remembered so onActivityResult can start this row's flow once the password check
            // returns.
            pendingFlow = v;
            // Linking sends the password with the code request; a first password needs no check.
            if (AppState.getInstance().passwordSet || v != passwordButton) {
                // UserPasswordActivity returns the typed password in EXTRA_PASSWORD, which
                // onActivityResult reads.
                startActivityForResult(new Intent(this, UserPasswordActivity.class)
                        .putExtra("extra_verify_password", true), REQUEST_VERIFY_PASSWORD);
            } else {
                // Only reached from the password row when the account has no password: the
                // set-password screen opens at once with a null old password.
                startAccountFlow(null);
            }
        }
    }

    private Button addRow(LinearLayout root, int textRes) {
        Button row = new Button(this);
        row.setText(textRes);
        row.setOnClickListener(this);
        root.addView(row);
        return row;
    }

    /** Starts the waiting row's flow with the checked password (null when the account has none). */
    private void startAccountFlow(String password) {
        Intent intent;
        // The password row passes the old password. Both link rows open LoginActivity in
        // association mode with the password; ignore_close_app_after_back makes Back return here
        // instead of leaving the app.
        if (pendingFlow == passwordButton) {
            intent = new Intent(this, SetupPasswordActivity.class).putExtra("key_old_password", password);
        } else {
            intent = new Intent(this, LoginActivity.class).putExtra("EXTRA_ASSOCIATION_MODE", true)
                    .putExtra("EXTRA_PASSWORD", password).putExtra("ignore_close_app_after_back", true);
            if (pendingFlow == linkEmailButton) {
                // An empty extra_email is non-null and no phone number is passed, so LoginActivity
                // chooses its email fragment.
                intent.putExtra("extra_email", "");
            }
        }
        startActivityForResult(intent, REQUEST_ACCOUNT_FLOW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VERIFY_PASSWORD) {
            if (resultCode == RESULT_OK) {
                // A cancelled check starts nothing; pendingFlow keeps the last tapped row until
                // the next tap.
                startAccountFlow(data.getStringExtra("EXTRA_PASSWORD"));
            }
        } else if (requestCode == REQUEST_ACCOUNT_FLOW) {
            if (resultCode == RESULT_OK) {
                // The linked phone or e-mail comes back with the profile.
                AppState.getInstance().mainController.verifyToken(null);
            }
        } else {
            // Results of pickers started by the editor.
            editor.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers for the editor's picker requests.
        editor.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.dismissProgress();
    }
}
