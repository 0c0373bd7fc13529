/*
 * Collects an email address and returns it to the calling activity. onCreate reads an optional
 * prefilled address from the "extra_email" extra, and setupViews shows it with the confirm button
 * already enabled. A text watcher then shows the clear icon while there is text. It enables the
 * confirm button only while UiUtils.isValidEmail accepts the text, and otherwise shows the invalid
 * hint. Confirming returns the text under the same "extra_email" key with RESULT_OK and finishes
 * the activity.
 */
package com.qihoo.safe.connect.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.PressAlphaTouchListener;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

public class SendMailActivity extends Activity {
    private EditText emailEdit;
    private ImageView clearIcon;
    private TextView confirmButton;

    private ConnectApplication.DialogHandler handler = new ConnectApplication.DialogHandler(this, null);
    /**
     * One press-feedback listener instance serves both the confirm button and the clear icon, and
     * dispatches on the view id.
     */
    private ButtonClickListener touchListener = new ButtonClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_send_mail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title_bar);
        UiUtils.setupTitleBar(this, getString(R.string.set_email_title), null, 0, true);

        String email = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A failure while reading the extra is logged, and the screen then behaves as if no
            // address was supplied.
            try {
                email = bundle.getString("extra_email");
            } catch (Exception e) {
                Logger.error("Connect.SendMailActivity", Log.getStackTraceString(e));
            }
        }
        setupViews(email);
    }

    private void setupViews(String lastEmail) {
        emailEdit = (EditText) findViewById(R.id.set_email_address_edit);
        confirmButton = (TextView) findViewById(R.id.set_email_confirm_btn);
        clearIcon = (ImageView) findViewById(R.id.set_email_clear_icon);
        clearIcon.setImageDrawable(IconFont.createSmallIcon(getApplicationContext(),
                R.string.ic_cancel, ContextCompat.getColor(getApplicationContext(), R.color.colorEditHintText)));
        final TextView invalidText = (TextView) findViewById(R.id.set_email_invalidate);
        if (lastEmail != null) {
            emailEdit.setText(lastEmail);
            // Places the cursor after the prefilled text.
            emailEdit.setSelection(emailEdit.length());
            // A prefilled address enables confirm without being validated. Validation only starts
            // with the first edit.
            UiUtils.enableButton(confirmButton, R.drawable.radius_rectangle_blue);
        } else {
            UiUtils.disableButton(confirmButton, R.drawable.radius_rectangle_disable_btn);
        }

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, including the setText("") call made by the clear icon.
                if (editable.length() > 0) {
                    clearIcon.setVisibility(View.VISIBLE);
                } else {
                    clearIcon.setVisibility(View.INVISIBLE);
                }
                if (UiUtils.isValidEmail(editable.toString())) {
                    UiUtils.enableButton(confirmButton, R.drawable.radius_rectangle_blue);
                    invalidText.setVisibility(View.INVISIBLE);
                } else {
                    UiUtils.disableButton(confirmButton, R.drawable.radius_rectangle_disable_btn);
                    invalidText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Clicks arrive through PressAlphaTouchListener's onClick, not through setOnClickListener.
        confirmButton.setOnTouchListener(touchListener);
        clearIcon.setOnTouchListener(touchListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.getInstance().pushController.trackPage(this, "Screen_Send_To_Email");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.getInstance().pushController.reportSession(this);
    }

    private class ButtonClickListener extends PressAlphaTouchListener {
        @Override
        protected void onClick(View v) {
            switch (v.getId()) {
                case R.id.set_email_confirm_btn:
                    AppState.getInstance().pushController.trackEvent(SendMailActivity.this, "SignIn", "Email");
                    Intent data = new Intent();
                    // The raw edit text is returned. It has passed isValidEmail unless it is an
                    // unedited prefill.
                    data.putExtra("extra_email", emailEdit.getText().toString());
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                case R.id.set_email_clear_icon:
                    if (emailEdit != null) {
                        // Clearing the text also fires afterTextChanged, which recomputes the
                        // icon, button and hint state. The explicit calls below set the icon and
                        // button directly as well.
                        emailEdit.setText("");
                        clearIcon.setVisibility(View.INVISIBLE);
                        UiUtils.disableButton(confirmButton, R.drawable.radius_rectangle_disable_btn);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
