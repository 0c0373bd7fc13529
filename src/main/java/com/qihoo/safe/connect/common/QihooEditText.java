/*
 * Combines an EditText with a clear button into one input field. The field's bottom stroke turns
 * blue while the text has focus and gray otherwise. An internal TextWatcher shows the clear button
 * only when there is text and forwards every callback to one optional caller watcher. The public
 * setters delegate to the inner EditText.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.UiUtils;

public class QihooEditText extends LinearLayout {
    private EditText editText;
    private ImageView clearButton;
    /**
     * At most one caller watcher; setTextWatcher replaces the previous one and null stops
     * forwarding.
     */
    private TextWatcher userWatcher = null;

    public QihooEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.qihoo_edit_text, this);

        this.editText = (EditText)this.findViewById(R.id.edit_content);
        this.clearButton = (ImageView)this.findViewById(R.id.edit_clear);
        // The field starts blue with the clear button hidden until the first text change.
        this.setBackgroundResource(R.drawable.blue_bottom_stroke);
        this.clearButton.setVisibility(View.INVISIBLE);
        this.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    QihooEditText.this.setBackgroundResource(R.drawable.gray_bottom_stroke);
                } else {
                    QihooEditText.this.setBackgroundResource(R.drawable.blue_bottom_stroke);
                }

            }
        });
        this.clearButton.setImageDrawable(IconFont.createSmallIcon(context, R.string.ic_cancel,
                ContextCompat.getColor(context, R.color.colorEditHintText)));
        this.clearButton.setOnTouchListener(new UiUtils.TouchFeedback());
        this.clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing fires onTextChanged with length 0, which hides the button and notifies
                // the caller watcher.
                QihooEditText.this.editText.setText("");
            }
        });
        // Registered once here. The caller watcher is reached only through this wrapper, so the
        // clear-button update runs before the caller's callback.
        this.editText.addTextChangedListener(new QihooEditText.ClearButtonWatcher());
    }

    public QihooEditText(Context context) {
        this(context, null);
    }

    public QihooEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the blue stroke directly as well, because no focus-change event fires when the field
     * already has focus.
     */
    public void requestInputFocus() {
        this.editText.requestFocus();
        this.setBackgroundResource(R.drawable.blue_bottom_stroke);
    }

    /**
     * Runs the watcher chain, so the clear button's visibility follows the new text.
     */
    public void setText(String text) {
        this.editText.setText(text);
    }

    public Editable getText() {
        return this.editText.getText();
    }

    public void setFilters(InputFilter[] filter) {
        this.editText.setFilters(filter);
    }

    public void setInputType(int type) {
        this.editText.setInputType(type);
    }

    public void setHint(int resourceId) {
        this.editText.setHint(resourceId);
    }

    public void setTextWatcher(TextWatcher watcher) {
        // A watcher set after text already exists is first notified on the next change.
        this.userWatcher = watcher;
    }

    private class ClearButtonWatcher implements TextWatcher {
        private ClearButtonWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (QihooEditText.this.userWatcher != null) {
                QihooEditText.this.userWatcher.beforeTextChanged(s, start, count, after);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Visibility depends on the whole current text, not on the changed range.
            if (s.length() == 0) {
                QihooEditText.this.clearButton.setVisibility(INVISIBLE);
            } else {
                QihooEditText.this.clearButton.setVisibility(VISIBLE);
            }

            // The caller's callback runs after the clear button's visibility has been updated.
            if (QihooEditText.this.userWatcher != null) {
                QihooEditText.this.userWatcher.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (QihooEditText.this.userWatcher != null) {
                QihooEditText.this.userWatcher.afterTextChanged(s);
            }
        }
    }
}
