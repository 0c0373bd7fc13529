/*
 * Shows a release-notes style dialog with a fixed version title, an icon drawn with a font from
 * the assets, and one numbered row for each string resource id passed to the constructor. The rows
 * are added in onCreate. The single button is driven by onTouch rather than a click listener:
 * pressing dims it, and lifting the finger inside it dismisses the dialog.
 */
package com.qihoo.safe.connect.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.UiUtils;

public class NewsDialog extends Dialog implements View.OnTouchListener {

    private Context context;
    private int[] messageIds;
    private LinearLayout contentLayout;

    public NewsDialog(Context context, int[] messageIds) {
        // A theme id of 0 makes Dialog use the default dialog theme of the context.
        this(context, 0, messageIds);
    }

    public NewsDialog(Context context, int themeResId, int[] messageIds) {
        super(context, themeResId);

        this.context = context;
        this.messageIds = messageIds;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_news);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView okBtn = findViewById(R.id.dialog_news_button);
        okBtn.setOnTouchListener(this);

        contentLayout = findViewById(R.id.dialog_news_content);

        TextView titleView = findViewById(R.id.dialog_news_title);
        titleView.setText("v3.0.0.118");

        Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "iconfont/Connect_IC.ttf");
        TextView iconView = findViewById(R.id.dialog_news_icon);
        iconView.setTypeface(iconFont);

        populateMessages();
    }

    /**
     * A null array adds nothing. Otherwise each id is resolved to text and shown with a 1-based
     * prefix, so two ids give rows starting with 1. and 2. in array order. Each id must name an
     * existing string resource, or getString throws.
     */
    private void populateMessages() {
        if (messageIds == null) {
            return;
        }

        for (int i = 0; i < messageIds.length; i++) {
            String content = context.getString(messageIds[i]);
            NewTextView view = new NewTextView(context);
            view.setNewIndex(String.valueOf(i + 1) + ". ");
            view.setNewContent(content);
            contentLayout.addView(view);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // DOWN dims the button, tints its background and returns true so that the later events of
        // the gesture arrive. UP inside the bounds dismisses the dialog, then falls through to
        // CANCEL to restore full opacity. All other actions return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.6f);
                v.setBackgroundColor(0x08000000);
                return true;
            case MotionEvent.ACTION_UP:
                if (UiUtils.isInside(v, event)) {
                    handleButtonClick(v);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                return true;
        }
        return false;
    }

    /**
     * Dispatches by view id; the OK button is the only id with an action.
     */
    private void handleButtonClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_news_button:
                dismiss();
                break;
        }
    }
}
