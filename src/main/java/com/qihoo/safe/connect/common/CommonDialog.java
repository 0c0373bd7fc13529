/*
 * Builds a dialog with an optional title, a message and one or two buttons from values stored by
 * chained setters. Each setter only records a field. onCreate, which Android runs when the dialog
 * is first created or shown, copies those fields into the inflated layout, so every value must be
 * set before that point. A null title hides the header, and null negative text hides the second
 * button.
 */
package com.qihoo.safe.connect.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.UiUtils;

/**
 * 通用Dialog
 * 支持带标题/不带标题，一个按钮/两个按钮
 */

public class CommonDialog extends Dialog {

    private String title;
    private String content;

    private String positiveText;
    private String negativeText;


    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    /**
     * A single feedback listener instance is shared by both buttons.
     */
    private UiUtils.TouchFeedback touchListener = new UiUtils.TouchFeedback();

    public CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public CommonDialog(Context context) {
        this(context, R.style.AppDialog_light);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The feature request must come before setContentView, because the window rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_qihoo_common);
        // Replaces the theme's window background so that only the layout's own drawing shows
        // around the dialog.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView header = findViewById(R.id.qihoo_dialog_title);
        TextView contentView = findViewById(R.id.qihoo_dialog_content);
        TextView negativeBtn = findViewById(R.id.qihoo_dialog_negative_btn);
        TextView positiveBtn = findViewById(R.id.qihoo_dialog_positive_btn);
        negativeBtn.setOnTouchListener(touchListener);
        negativeBtn.setTag("negative_tag");
        positiveBtn.setOnTouchListener(touchListener);
        positiveBtn.setTag("positive_tag");

        // Without a title, the header is removed and the content's top margin is set to zero while
        // its left, right and bottom margins are kept, so the message does not sit below an empty
        // gap.
        if (title == null) {
            header.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.bottomMargin);
            contentView.setLayoutParams(layoutParams);
        } else {
            header.setText(title);
        }
        contentView.setText(content);
        if (negativeText != null) {
            negativeBtn.setText(negativeText);
        } else {
            negativeBtn.setVisibility(View.GONE);
        }
        // The positive button is always visible; if positiveText is null, the button shows empty
        // text.
        positiveBtn.setText(positiveText);
        positiveBtn.setOnClickListener(positiveListener);
        negativeBtn.setOnClickListener(negativeListener);

    }


    /**
     * This overloads Dialog.setTitle(CharSequence) rather than overriding it, so only a String
     * argument reaches this method and the stored title. It returns this for chaining.
     */
    public CommonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommonDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public CommonDialog setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public CommonDialog setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public CommonDialog setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    public CommonDialog setNegativeListener(View.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }
}
