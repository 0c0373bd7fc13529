/*
 * Takes an email address and, depending on an argument, either registers with it or links it to
 * the signed-in account using a password passed in the arguments. onCreate reads the arguments and
 * a snapshot of the current account; onCreateView builds the views and takes the host
 * LoginActivity's handler, which receives every progress and toast message. The login button's
 * style follows whether the typed text is a valid email, and is checked on each text change and on
 * resume. Outside association mode a checkbox mirrors the usability-program setting, writes
 * changes back and is re-read whenever the fragment is shown again.
 */
package com.qihoo.safe.connect.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.LoginActivity;
import com.qihoo.safe.connect.common.LoginSwitchLayout;
import com.qihoo.safe.connect.common.QihooEditText;
import com.qihoo.safe.connect.controller.AccountInfo;
import com.qihoo.safe.connect.controller.AuthController;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.SettingsManager;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

/**
 * 邮箱登录
 */
public class LoginByEmailFragment extends Fragment implements TextWatcher, View.OnClickListener {
    private final String logTag = "Connect.LoginByEmailFragment";
    /**
     * From EXTRA_PASSWORD; used only in association mode, as the argument to loginWithPassword.
     */
    private String password;  //密码
    /**
     * Snapshot of the account taken in onCreate; its email is compared with the input so the same
     * address can't be linked.
     */
    private AccountInfo loginState;   //登录信息
    /**
     * False when no argument is given, which selects registration.
     */
    private boolean associationMode;        //是否关联邮箱

    private QihooEditText emailEdit;     //邮箱输入
    private TextView loginButton; //登陆按钮
    private View rootView;
    /**
     * Assigned only by setupUsabilityProgram, which runs only when not in association mode.
     */
    private CheckBox usabilityCheckBox;
    private InputMethodManager inputMethodManager = null;
    private LoginActivity loginActivity;       //邮箱认证页面
    /**
     * LoginActivity's handler, set in onCreateView; every callback below posts to it, so no click
     * should arrive before that.
     */
    private Handler handler;
    /**
     * From extra_email; when present it prefills the input.
     */
    private String email = null;       //登录/关联id

    private UiUtils.TouchFeedback touchListener = new UiUtils.TouchFeedback();

    public LoginByEmailFragment() {
    }

    //读取密码、邮箱和 associationMode 标志
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Argument keys are matched exactly, and they differ in case, so callers must use the same
        // strings.
        if (getArguments() != null) {
            password = getArguments().getString("EXTRA_PASSWORD");
            email = getArguments().getString("extra_email");
            associationMode = getArguments().getBoolean("EXTRA_ASSOCIATION_MODE", false);
        }
        inputMethodManager = (InputMethodManager) (AppState.getInstance().application.getSystemService(Context.INPUT_METHOD_SERVICE));
        // Read once here; an account change after onCreate is not seen by the duplicate-email
        // check.
        loginState = AppState.getInstance().mainController.getUserInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_login_by_email, container, false);
        //邮箱注册登录界面初始化
        initViews();
        //获取Parent activity的hander
        loginActivity = (LoginActivity) getActivity();
        handler = loginActivity.getHandler();
        return rootView;
    }

    private void initViews() {
        emailEdit = (QihooEditText) rootView.findViewById(R.id.email_edit);
        emailEdit.setHint(R.string.set_email_address_edit_hint);
        if (email != null) {
            emailEdit.setText(email);
        }
        // Each edit calls afterTextChanged, which restyles the login button.
        emailEdit.setTextWatcher(this);
        loginButton = (TextView) rootView.findViewById(R.id.email_auth_login_btn);
        loginButton.setOnClickListener(this);

        LoginSwitchLayout switchLayout = (LoginSwitchLayout) rootView.findViewById(R.id.login_switch_to_phone);
        // onClick recognizes this switch by a view tag equal to R.id.login_switch_to_phone, in its
        // default branch.
        switchLayout.setSwitchClickListener(this, R.id.login_switch_to_phone);
        switchLayout.setIconFont(R.string.ic_phone);

        LinearLayout usabilityLayout = (LinearLayout) rootView.findViewById(R.id.email_login_usability_program_layout);
        if (associationMode) {
            // INVISIBLE hides the views but keeps their space in the layout.
            usabilityLayout.setVisibility(View.INVISIBLE);
            switchLayout.setVisibility(View.INVISIBLE);
        } else {
            setupUsabilityProgram(usabilityLayout);
            usabilityLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupUsabilityProgram(View parentLayout) {
        TextView usabilityText = (TextView) parentLayout.findViewById(R.id.email_login_usability_program);
        usabilityCheckBox = (CheckBox) parentLayout.findViewById(R.id.email_login_usability_program_check);
        final SettingsManager.Setting setting = AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH);
        // The box starts from the stored setting, and each toggle is written back through
        // setEnabled.
        usabilityCheckBox.setChecked(setting.isEnabled());
        usabilityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setting.setEnabled(false, isChecked);
            }
        });
        //点击"用户体验改进计划"
        usabilityText.setOnTouchListener(touchListener);
        usabilityText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email_auth_login_btn:
                //控制器不为空
                if (AppState.getInstance().mainController != null) {
                    //点击"下一步"
                    AppState.getInstance().pushController.trackEvent(getContext(), "SignIn", "Next");

                    //获取用户输入的邮箱
                    String inputEmail = emailEdit.getText().toString();
                    Logger.info(logTag,"Input email: " + inputEmail);

                    if(!associationMode) {
                        //注册用户
                        AppState.getInstance().mainController.setPendingEmail(inputEmail);
                        AppState.getInstance().mainController.requestRegistration(loginActivity, new ResponseCallback() {
                            @Override
                            public void onStart() {
                                Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onResult(final Result result) {
                                Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG);
                                handler.sendMessage(msg);
                                // Any code other than 1 is a failure, shown as a toast with the
                                // server's message.
                                if (result.code != 1) {
                                    Message msgError = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                                    msgError.obj = result.message;
                                    handler.sendMessage(msgError);
                                    Logger.warn(logTag, "onClick(), warning toast: " + msgError.obj);
                                }
                            }
                        });
                        break;
                    }else{
                        //若当前用户登录邮箱则不能关联本邮箱
                        if(loginState.getEmail() != null && loginState.getEmail().equals(inputEmail)) {
                            Message msgError = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                            msgError.obj = getString(R.string.error_identifier_email);
                            handler.sendMessage(msgError);
                        }else {
                            //请求关联邮箱
                            AppState.getInstance().mainController.setPendingEmail(inputEmail);
                            // The request uses the password from the arguments; on failure a fixed
                            // error string is shown instead of the server message.
                            AppState.getInstance().mainController.loginWithPassword(password, loginActivity, new ResponseCallback() {

                                @Override
                                public void onStart() {
                                    Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void onResult(final Result result) {
                                    Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG);
                                    handler.sendMessage(msg);

                                    if (result.code != 1) {
                                        Message msgError = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                                        msgError.obj = AppState.getInstance().application.getString(R.string.error_request_verification_code);
                                        handler.sendMessage(msgError);
                                        Logger.warn(logTag, "onClick(), warning toast: " + msgError.obj);
                                    }
                                }
                            });
                            break;
                        }
                    }
                }
                break;

            case R.id.email_login_usability_program:
                //点击"用户体验改进计划"
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_usability_program)));
                startActivity(i);
                break;

            default:
                // Switch controls are matched by an Integer tag, not by view id.
                if (v.getTag() instanceof Integer) {
                    switch (((Integer) v.getTag()).intValue()) {
                        case R.id.login_switch_to_phone:
                            //切换登录方式为手机号登录
                            loginActivity.showAuthFragment(AuthController.AuthType.AUTH_BY_PHONE);
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    private void refreshUsabilityCheck() {
        // Re-reads the setting so the box matches it if it changed while the fragment was hidden.
        SettingsManager.Setting setting = AppState.getInstance().statusController.getSetting(SettingsManager.AlertType.USABILITY_SWITCH);
        usabilityCheckBox.setChecked(setting.isEnabled());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshUsabilityCheck();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLoginButtonState();
    }

    private void updateLoginButtonState() {
        Editable text = emailEdit.getText();
        //可登录, 按钮蓝色; 不可登录, 按钮灰色
        if (!TextUtils.isEmpty(text) && UiUtils.isValidEmail(text.toString())) {
            UiUtils.setEnabledStyle(loginButton, R.drawable.radius_rectangle_blue);
        } else {
            UiUtils.setDisabledStyle(loginButton, R.drawable.radius_rectangle_gray);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable e) {
        // Runs after every edit, so the button style always follows the current text.
        updateLoginButtonState();
    }
}
