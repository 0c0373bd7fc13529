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
 * SET) and returns RESULT_OK so the settings screen shows the new profile.
 */
public class ModifyProfileActivity extends Activity implements View.OnClickListener {
    private ProfileEditor editor;
    private RoundedImageView avatarView;
    private EditText nameEdit;
    private Button facebookButton;
    private Button doneButton;

    private ConnectApplication.DialogHandler handler = new ConnectApplication.DialogHandler(this, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountInfo account = AppState.getInstance().mainController.getUserInfo();

        int padding = UiUtils.dp2px(this, 16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        avatarView = new RoundedImageView(this);
        int size = UiUtils.dp2px(this, 96);
        root.addView(avatarView, new LinearLayout.LayoutParams(size, size));
        Drawable avatar = account.getAvatar();
        avatarView.setImageDrawable(avatar != null ? avatar : getResources().getDrawable(R.drawable.icon_btn_protrait));
        avatarView.setOnClickListener(this);

        nameEdit = new EditText(this);
        nameEdit.setSingleLine(true);
        nameEdit.setHint(R.string.name_text);
        if (account.getToken() != null) {
            nameEdit.setText(account.getToken());
        }
        root.addView(nameEdit);

        facebookButton = new Button(this);
        facebookButton.setText(R.string.profile_from_facebook);
        facebookButton.setOnClickListener(this);
        root.addView(facebookButton);

        doneButton = new Button(this);
        doneButton.setText(R.string.done_text);
        doneButton.setOnClickListener(this);
        root.addView(doneButton);
        setContentView(root);

        editor = new ProfileEditor(this);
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
                Message msg = handler.obtainMessage(5);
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
                editor.setDisplayName(s.toString().trim());
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == avatarView) {
            editor.pickAvatar();
        } else if (v == facebookButton) {
            editor.loginFacebook2(new ProfileEditor.LoadCallback() {
                @Override
                public void onLoadStart() {
                    handler.sendMessage(handler.obtainMessage(1));
                }

                @Override
                public void onLoadEnd() {
                    handler.sendMessage(handler.obtainMessage(2));
                }
            });
        } else if (v == doneButton) {
            editor.finishEdit2();
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        editor.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        editor.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.dismissProgress();
    }
}
