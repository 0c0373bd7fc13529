/*
 * Shows a dialog that lists key/value pairs, one KeyValueView row per pair, under a title with a
 * small icon-font glyph on its left. The entries are given at construction and turned into rows in
 * onCreate. The OK button is driven by onTouch: pressing dims it, and releasing inside its bounds
 * dismisses the dialog.
 */
package com.qihoo.safe.connect.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

public class NotificationDialog extends Dialog implements View.OnTouchListener {

    private Context context;
    private List<Pair<String,String>> entries;
    private LinearLayout contentLayout;

    public NotificationDialog(Context context, List<Pair<String,String>> entries) {
        // A theme id of 0 selects the default dialog theme of the context.
        this(context, 0, entries);
    }

    public NotificationDialog(Context context, int themeResId, List<Pair<String,String>> entries) {
        super(context, themeResId);

        this.context = context;
        this.entries = entries;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_notification_content);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView okBtn = findViewById(R.id.dialog_notification_button);
        okBtn.setOnTouchListener(this);

        contentLayout = findViewById(R.id.dialog_notification_content);

        TextView titleView = findViewById(R.id.dialog_notification_title);
        // Only the left compound drawable is set; the glyph takes its colour from the dialog title
        // colour resource.
        titleView.setCompoundDrawables(IconFont.createSmallIcon(context, R.string.ic_hips,
                ContextCompat.getColor(context, R.color.colorDialogTitle)),
                null, null, null);

        addEntries(entries);
    }

    /**
     * A null list adds nothing, and any pair with a null key or a null value is skipped. For
     * example, [(a,1),(b,null)] produces one row. Rows appear in list order.
     */
    private void addEntries(List<Pair<String, String>> entries) {
        if (entries == null) {
            return;
        }

        for (Pair<String,String> entry : entries) {
            if (entry.first == null || entry.second == null) {
                continue;
            }

            KeyValueView view = new KeyValueView(context);
            view.setInfoKey(entry.first);
            view.setInfoValue(entry.second);

            contentLayout.addView(view);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true on DOWN keeps the rest of the gesture coming. UP inside the button
        // dismisses the dialog and then falls through to restore opacity, the same as CANCEL.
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
     * Only the OK button id has an action.
     */
    private void handleButtonClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_notification_button:
                dismiss();
                break;
        }
    }
}
