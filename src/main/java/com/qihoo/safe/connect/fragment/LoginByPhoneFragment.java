/*
 * Lets the user sign in with a country dial code and phone number or, in association mode, attach
 * a phone number to an account using a password passed in the arguments. Arguments read in
 * onCreate seed initViews, which builds the views, picks a country through selectCountry and fills
 * the phone field. The saved-state values in savedCountryCode and savedPhoneNumber take over when
 * there are no arguments or after recreation. An edit in either field runs updateLoginButton
 * through the shared TextWatcher. Pressing login checks the fields, stores the pending phone on
 * the main controller and starts registration or password login, reporting progress and errors as
 * messages to the activity's handler.
 */
package com.qihoo.safe.connect.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.CountryCodeSelectActivity;
import com.qihoo.safe.connect.activity.LoginActivity;
import com.qihoo.safe.connect.common.CommonDialog;
import com.qihoo.safe.connect.common.LoginSwitchLayout;
import com.qihoo.safe.connect.common.QihooEditText;
import com.qihoo.safe.connect.controller.AccountInfo;
import com.qihoo.safe.connect.controller.AuthController;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.controller.SettingsManager;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.util.AppConstants;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.PreferencesHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;
import java.util.Locale;

public class LoginByPhoneFragment extends Fragment implements TextWatcher, View.OnClickListener {
    private final String TAG = "Connect.LoginByPhoneFragment";

    /**
     * One touch-feedback listener shared by the login button, the country name row and the
     * usability text.
     */
    private UiUtils.TouchFeedback touchListener;

    private View rootView;
    private View countryCodeLayout;
    private View countryNameLayout;
    private TextView countryNameText;
    private QihooEditText phoneNumberEdit;
    private EditText countryCodeEdit;
    private TextView loginButton;
    private CheckBox usabilityCheckBox;

    /**
     * Account of the current user, taken from the main controller in onCreate. Association mode
     * compares the entered number with its full phone number, and onSaveInstanceState checks its
     * country code.
     */
    private AccountInfo loginController;

    private String initialCountryCode;
    private String initialPhoneNumber;
    /**
     * Used only in association mode, where it is passed to loginWithPassword.
     */
    private String initialPassword;
    private boolean associationMode = false;
    private LoginActivity loginActivity;
    /**
     * The host LoginActivity's handler. Progress, stop-progress and toast requests are posted to
     * it as messages rather than shown here. It is set in onCreateView after initViews, so only
     * click paths use it.
     */
    private Handler handler;

    /**
     * Each entry is (key compared with the short country name, (name shown in countryNameText,
     * dial code)). The last entry doubles as the fallback shown when no dial code or short name
     * matches.
     */
    private List<Pair<String, Pair<String, String>>> countryList;

    private InputMethodManager inputMethodManager = null;

    public LoginByPhoneFragment() {
        touchListener = new UiUtils.TouchFeedback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The country code and phone number use the same keys that onSaveInstanceState writes.
            initialCountryCode = getArguments().getString("extra_country_code");
            initialPhoneNumber = getArguments().getString("extra_phone_number");
            initialPassword = getArguments().getString("EXTRA_PASSWORD");
            associationMode = getArguments().getBoolean("EXTRA_ASSOCIATION_MODE", false);
        }

        // Kept so the soft keyboard can be raised when the country code field gains focus.
        inputMethodManager =
            (InputMethodManager) AppState.getInstance().application.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        loginController = AppState.getInstance().mainController.getUserInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login_by_phone, container, false);

        initViews(initialCountryCode, initialPhoneNumber);
        loginActivity = (LoginActivity) getActivity();
        handler = loginActivity.getHandler();
        return rootView;
    }

    /**
     * Replaces whatever is in the phone field with a number built by UiUtils.formatPhoneNumber
     * from the current dial code. It does nothing before onCreateView has created both fields.
     */
    public void refreshPhoneNumber() {
        if (phoneNumberEdit != null && countryCodeEdit != null) {
            String countryCode = countryCodeEdit.getText().toString();
            String formattedPhone = UiUtils.formatPhoneNumber(getActivity(), countryCode);
            phoneNumberEdit.setText(formattedPhone);
        }
    }

    /**
     * An empty string means nothing was saved, so selectCountry and initViews test isEmpty()
     * rather than null.
     */
    private String savedCountryCode = "";
    private String savedPhoneNumber = "";

    /**
     * A given dial code wins over the short country name, and a null code falls back to the code
     * saved by onSaveInstanceState(). One leading "+" is stripped, so "+86" matches an entry whose dial code is
     * "86". Focus moves to the phone field only when an entry matches.
     */
    public void selectCountry(String extraCountryCode, String currentCountryShort) {
        if (extraCountryCode == null && !savedCountryCode.isEmpty()) {
            extraCountryCode = savedCountryCode;
        }
        Logger.debug(TAG,
            "countryCode: " + extraCountryCode + ", currentCountryShort: " + currentCountryShort);
        int index = -1;
        if (extraCountryCode != null) {
            extraCountryCode = extraCountryCode.replaceFirst("\\+", "");
            for (int i = 0; i < countryList.size(); i++) {
                // Entries whose dial code is null are skipped, so they never match.
                if (countryList.get(i).second.second != null
                    && countryList.get(i).second.second.equals(extraCountryCode)) {
                    index = i;
                    phoneNumberEdit.requestInputFocus();
                    break;
                }
            }
        } else if (currentCountryShort != null) {
            for (int i = 0; i < countryList.size(); i++) {
                if (countryList.get(i).first.equals(currentCountryShort)) {
                    // An empty short name still stops the search at its matching entry but leaves
                    // index at -1, so the fallback below is used.
                    if (!currentCountryShort.equals("")) {
                        index = i;
                        phoneNumberEdit.requestInputFocus();
                    }
                    break;
                }
            }
        }

        // With no match, the last list entry's name is shown and the field keeps the given code,
        // or is cleared when none was given. For example, extraCountryCode "999" with no entry for
        // it shows the last entry's name and "999" in the field.
        if (index == -1) {
            countryNameText.setText(countryList.get(countryList.size() - 1).second.first);
            if (extraCountryCode == null) {
                countryCodeEdit.setText("");
            } else {
                countryCodeEdit.setText(extraCountryCode);
            }
        } else {
            setCountryByIndex(index);
        }
    }

    /**
     * Shows the entry's name and dial code. An index of -1 shows the last entry's name and leaves
     * the country code field unchanged.
     */
    private void setCountryByIndex(int index) {
        if (index == -1) {
            index = countryList.size() - 1;
            countryNameText.setText(countryList.get(index).second.first);
        } else {
            countryNameText.setText(countryList.get(index).second.first);
            countryCodeEdit.setText(this.countryList.get(index).second.second);
        }
    }

    /**
     * Finds and configures every view, chooses the initial country and number, then attaches
     * listeners and input filters. The country list must be loaded before selectCountry and the
     * focus listener read it.
     */
    private void initViews(String countryCode, String phoneNumber) {
        phoneNumberEdit = (QihooEditText) rootView.findViewById(R.id.phone_number_edit);
        phoneNumberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneNumberEdit.setHint(R.string.login_phone_number_hint);

        countryCodeEdit = (EditText) rootView.findViewById(R.id.country_code_edit);

        countryNameText = (TextView) rootView.findViewById(R.id.country_name_select_text);
        loginButton = (TextView) rootView.findViewById(R.id.number_auth_login_btn);

        countryCodeLayout = rootView.findViewById(R.id.country_code_layout);
        countryNameLayout = rootView.findViewById(R.id.country_name_select_layout);

        LoginSwitchLayout loginSwitchLayout = (LoginSwitchLayout) rootView
            .findViewById(R.id.login_switch_to_email);
        loginSwitchLayout
            .setSwitchClickListener(this, com.qihoo.safe.connect.R.id.login_switch_to_email);
        loginSwitchLayout.setIconFont(R.string.ic_email);

        LinearLayout usabilitySwitch = (LinearLayout) rootView
            .findViewById(R.id.login_usability_program_layout);
        // In association mode the usability opt-in and the switch to email login are hidden, and
        // initUsabilitySwitch is not run. INVISIBLE keeps their space in the layout.
        if (associationMode) {
            usabilitySwitch.setVisibility(View.INVISIBLE);
            loginSwitchLayout.setVisibility(View.INVISIBLE);
        } else {
            initUsabilitySwitch(usabilitySwitch);
            usabilitySwitch.setVisibility(View.VISIBLE);
        }

        countryList = UiUtils.loadCountries(getContext());

        ImageView countryNameIcon = (ImageView) rootView.findViewById(R.id.country_name_icon);
        countryNameIcon.setImageDrawable(
            IconFont.createSmallIcon(getContext(), R.string.ic_language, ContextCompat.getColor(getContext(), R.color.colorIconFunction)));

        ImageView nextIcon = (ImageView) rootView.findViewById(R.id.country_name_next_icon);
        nextIcon.setImageDrawable(
            IconFont.createSmallIcon(getContext(), R.string.ic_arrow_next, ContextCompat.getColor(getContext(), R.color.colorIconFunction)));

        // When the code field loses focus, the typed code is looked up among the dial codes to
        // update the shown name. For example, "44" shows the name of the first entry whose dial
        // code is "44", and an unknown code shows the last entry's name. The bottom stroke is blue
        // while the field has focus and gray otherwise.
        countryCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    boolean existCode = false;
                    for (int i = 0; i < countryList.size(); i++) {
                        String code = countryCodeEdit.getText().toString();
                        if (code.equals(countryList.get(i).second.second)) {
                            countryNameText.setText(countryList.get(i).second.first);
                            existCode = true;
                            break;
                        }
                    }
                    if (!existCode) {
                        int index = countryList.size() - 1;
                        countryNameText.setText(countryList.get(index).second.first);
                    }
                    countryCodeLayout.setBackgroundResource(R.drawable.gray_bottom_stroke);
                } else {
                    countryCodeLayout.setBackgroundResource(R.drawable.blue_bottom_stroke);
                    // Requests the soft keyboard on any focus gain, including the focus given by
                    // the country code row's click handler.
                    inputMethodManager.showSoftInput(countryCodeEdit, 0);
                }
            }
        });

        // Runs before the text watchers are attached further down, so these setText calls do not
        // reach updateLoginButton. Button state is set when onResume() calls it.
        selectCountry(countryCode, UiUtils.getCurrentCountryCode(getContext()));

        // Priority is the passed-in number, then the number saved by onSaveInstanceState(), then a number formatted
        // from the selected country code.
        if (phoneNumber != null) {
            phoneNumberEdit.setText(phoneNumber);
        } else if (!savedPhoneNumber.isEmpty()) {
            phoneNumberEdit.setText(savedPhoneNumber);
        } else {
            // Moves the cursor to the end of the country code before a number is built from it.
            countryCodeEdit.setSelection(countryCodeEdit.getText().length());
            String phoneNumber2 = UiUtils.formatPhoneNumber(getActivity(), countryCodeEdit.getText().toString());
            phoneNumberEdit.setText(phoneNumber2);
        }

        loginButton.setOnTouchListener(touchListener);
        loginButton.setOnClickListener(this);

        countryNameLayout.setOnTouchListener(touchListener);
        countryNameLayout.setOnClickListener(this);

        countryCodeLayout.setOnClickListener(this);
        // The same watcher (this) is attached to both fields, so any edit to either one re-runs
        // updateLoginButton.
        countryCodeEdit.addTextChangedListener(this);

        phoneNumberEdit.setTextWatcher(this);

        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
                // Builds the text as it would read after the edit by splicing the new characters
                // into the current content. Returning "" drops the edit and null accepts it
                // unchanged. For example, with "123" and a space typed at the end, the result "123
                // " matches and the space is dropped, while "12 3 " does not match because it has
                // an inner space.
                StringBuilder stringBuilder = new StringBuilder(dest);
                stringBuilder.replace(dstart, dend, source.subSequence(start, end).toString());
                String destTxt = stringBuilder.toString();
                // Reject an edit that would leave a single trailing whitespace
                return destTxt.matches("[^\\s]*\\s") ? "" : null;
            }
        };
        // The whitespace filter runs first, then the length cap of 20 characters.
        phoneNumberEdit.setFilters(new InputFilter[] { inputFilter, new InputFilter.LengthFilter(20) });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLoginButton();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fields are read only when the main controller exists, the account has no country
        // code yet and the views were created. Otherwise the values saved before, "" at first, are
        // written again.
        if (AppState.getInstance().mainController != null && loginController.getCountryCode() == null
            && phoneNumberEdit != null) {
            this.savedCountryCode = countryCodeEdit.getText().toString();
            this.savedPhoneNumber = phoneNumberEdit.getText().toString();
        }
        outState.putString("extra_country_code", this.savedCountryCode);
        outState.putString("extra_phone_number", this.savedPhoneNumber);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the same keys that onSaveInstanceState() writes, with missing keys read as "". The restored number
        // overwrites whatever initViews put in the field.
        if (savedInstanceState != null) {
            savedCountryCode =
                savedInstanceState.getString("extra_country_code", "");
            savedPhoneNumber =
                savedInstanceState.getString("extra_phone_number", "");
            selectCountry(savedCountryCode, null);
            phoneNumberEdit.setText(savedPhoneNumber);
        }
    }

    /**
     * The checkbox is synced before its listener is attached, so this first setChecked does not
     * write back to the setting. Each later toggle stores the new state through
     * setting.setEnabled(false, isChecked).
     */
    private void initUsabilitySwitch(View parent) {
        TextView usabilityText = (TextView) parent
            .findViewById(R.id.login_usability_program);
        usabilityCheckBox = (CheckBox) parent
            .findViewById(R.id.login_usability_program_check);

        final SettingsManager.Setting setting = AppState.getInstance().statusController
            .getSetting(SettingsManager.AlertType.USABILITY_SWITCH);
        refreshUsabilitySwitch();
        usabilityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setting.setEnabled(false, isChecked);
            }
        });

        usabilityText.setOnTouchListener(touchListener);
        usabilityText.setOnClickListener(this);
    }

    private void refreshUsabilitySwitch() {
        SettingsManager.Setting setting = AppState.getInstance().statusController
            .getSetting(SettingsManager.AlertType.USABILITY_SWITCH);
        usabilityCheckBox.setChecked(setting.isEnabled());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshUsabilitySwitch();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.country_name_select_layout:
                Intent intent = new Intent(getContext().getApplicationContext(),
                    CountryCodeSelectActivity.class);
                // Started through the host activity with request code 20482, so the result is
                // delivered to LoginActivity and not to this fragment.
                loginActivity.startActivityForResult(intent, 20482);
                AppState.getInstance().pushController
                    .trackEvent(getContext(), "SignIn", "Select_Country");
                break;

            case R.id.country_code_layout:
                countryCodeEdit.requestFocus();
                break;

            case R.id.number_auth_login_btn:
                String phoneNumber = phoneNumberEdit.getText().toString();
                String countryCode = countryCodeEdit.getText().toString();

                // Both fields must be non-empty. Otherwise a toast is requested and nothing is
                // sent.
                if (countryCode.length() <= 0 || phoneNumber.length() == 0) {
                    Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                    msg.obj = getString(R.string.phone_number_error_message);
                    handler.sendMessage(msg);
                    return;
                }

                // One leading zero is dropped, so "0123456" becomes "123456". A second leading
                // zero is kept.
                if (phoneNumber.startsWith("0")) {
                    phoneNumber = phoneNumber.substring(1, phoneNumber.length());
                }

                // If the main controller is missing, the click does nothing after validation.
                if (AppState.getInstance().mainController != null) {
                    AppState.getInstance().pushController.trackEvent(getContext(),
                        "SignIn", "Next");
                    if (!associationMode) {
                        Logger.info(TAG, "Input phone number: " + countryCode + phoneNumber);
                        AppState.getInstance().mainController.setPendingPhone(countryCode, phoneNumber);

                        // Called after setPendingPhone and before requestRegistration, so the host
                        // and the preference are updated from the current dial code first.
                        saveCountryCode();

                        AppState.getInstance().mainController.requestRegistration(loginActivity,
                            new ResponseCallback() {
                                @Override
                                public void onStart() {
                                    Message message = handler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
                                    handler.sendMessage(message);
                                }

                                @Override
                                public void onResult(Result result) {
                                    Message message = handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG);
                                    handler.sendMessage(message);

                                    // The progress indicator is stopped in every case. Any result
                                    // code other than 1 counts as failure, and the result's
                                    // message is shown as a toast.
                                    if (result.code != 1) {
                                        Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                                        msg.obj = result.message;
                                        handler.sendMessage(msg);
                                        Logger.warning(TAG, "onClick(), warning toast: " + msg.obj);
                                    }
                                }
                            });
                    } else {
                        // Association mode refuses the number already on the account. With country
                        // code "44" and number "12345", a stored full number "+4412345" triggers
                        // the error toast and no login starts.
                        if (loginController.getFullPhoneNumber() != null &&
                            loginController.getFullPhoneNumber().equals("+" + countryCode + phoneNumber)) {
                            Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                            msg.obj = getString(R.string.error_identifier_phone_number);
                            handler.sendMessage(msg);
                            return;
                        }

                        AppState.getInstance().mainController
                            .setPendingPhone(countryCode, phoneNumber);
                        AppState.getInstance().mainController
                            .loginWithPassword(initialPassword, loginActivity,
                                new ResponseCallback() {
                                    @Override
                                    public void onStart() {
                                        Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
                                        handler.sendMessage(msg);
                                    }

                                    @Override
                                    public void onResult(Result result) {
                                        Message msg = handler.obtainMessage(ConnectApplication.DialogHandler.STOP_PROGRESS_MSG);
                                        handler.sendMessage(msg);

                                        // Failures here show a fixed verification-code error
                                        // string instead of result.message.
                                        if (result.code != 1) {
                                            msg = handler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                                            msg.obj = AppState.getInstance().application.getString(R.string.error_request_verification_code);
                                            handler.sendMessage(msg);
                                            Logger.warning(TAG, "onClick(), warning toast: " + msg.obj);
                                        }
                                    }
                                });
                    }
                }
                break;

            case R.id.login_usability_program:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_usability_program))));
                break;

            default:
                // Other clicks are routed by an Integer tag. A tag equal to login_switch_to_email
                // switches to email login.
                if (view.getTag() instanceof Integer) {
                    switch ((int) view.getTag()) {
                        case R.id.login_switch_to_email:
                            Locale current = UiUtils.getLocale(getContext());
                            // When the locale's country is "CN" and the config is DOMESTIC, the
                            // user must confirm in a dialog before switching, and Cancel only
                            // dismisses it. Otherwise the switch happens at once.
                            if (current.getCountry().toUpperCase(Locale.getDefault()).equals("CN") &&
                                AppConstants.config == AppConstants.Region.DOMESTIC) {
                                final CommonDialog dialog = new CommonDialog(getContext());
                                dialog.setTitle(getString(R.string.remind_text))
                                    .setContent(getString(R.string.remind_email_login))
                                    .setPositiveText(getString(R.string.ok_text))
                                    .setPositiveListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            loginActivity
                                                .showAuthFragment(AuthController.AuthType.AUTH_BY_EMAIL);
                                        }
                                    })
                                    .setNegativeText(getString(R.string.cancel_text))
                                    .setNegativeListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                dialog.show();
                            } else {
                                loginActivity.showAuthFragment(AuthController.AuthType.AUTH_BY_EMAIL);
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * The button is enabled only when both the phone and country code fields are non-empty. Either
     * empty field greys it out.
     */
    private void updateLoginButton() {
        if (TextUtils.isEmpty(phoneNumberEdit.getText())) {
            UiUtils.setButtonDisabled(loginButton, R.drawable.radius_rectangle_gray);
        } else if (TextUtils.isEmpty(countryCodeEdit.getText())) {
            UiUtils.setButtonDisabled(loginButton, R.drawable.radius_rectangle_gray);
        } else {
            UiUtils.setButtonEnabled(loginButton, R.drawable.radius_rectangle_blue);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * The other two watcher callbacks are empty, so the button state is evaluated only after the
     * edit has been applied.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateLoginButton();
    }

    /**
     * Maps the dial code to an int: exactly "86" gives 1, and any other text, including "+86" or
     * "", gives 0. The value goes to RemoteRequestHandler.updateHost and is stored under
     * "pref_k_country_name".
     */
    private void saveCountryCode() {
        String extraCountryCode = countryCodeEdit.getText().toString();
        int countryCode = 0;
        if (extraCountryCode.equalsIgnoreCase("86")) {
            countryCode = 1;
        }
        RemoteRequestHandler.updateHost(countryCode);
        PreferencesHelper
            .putConnectInt(AppState.getInstance().application, "pref_k_country_name", countryCode);
    }
}
