/*
 * Inflates a log row into itself that shows either a single key line or a key/value pair, switched
 * by setOnlyKey. setKey writes to whichever key view matches the current mode.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;

public class CleanupLogItemLayout extends LinearLayout {
    private TextView keyText;
    private LinearLayout keyValueLayout;
    private TextView onlyKeyText;
    private boolean onlyKey;
    private TextView valueText;

    public CleanupLogItemLayout(Context context) {
        this(context, null, 0);
    }

    public CleanupLogItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CleanupLogItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cleanup_log_list_item_key_value, this);
        keyText = (TextView)findViewById(R.id.log_item_key);
        valueText = (TextView)findViewById(R.id.log_item_value);
        keyValueLayout = (LinearLayout)findViewById(R.id.log_item_key_value_layout);
        onlyKeyText = (TextView)findViewById(R.id.log_item_only_key);
    }

    /**
     * The mode is read at call time, so call setOnlyKey first; otherwise the key lands in a view
     * that is hidden afterwards.
     */
    public void setKey(String key) {
        if (onlyKey) {
            onlyKeyText.setText(key);
        } else {
            keyText.setText(key);
        }
    }

    /**
     * Written even in key-only mode, where the value's layout is hidden.
     */
    public void setValue(String value) {
        valueText.setText(value);
    }

    /**
     * Toggles which of the two layouts is visible, and text already set in either view is kept.
     */
    public void setOnlyKey(boolean onlyKey) {
        this.onlyKey = onlyKey;
        if (this.onlyKey) {
            onlyKeyText.setVisibility(View.VISIBLE);
            keyValueLayout.setVisibility(View.GONE);
        } else {
            onlyKeyText.setVisibility(View.GONE);
            keyValueLayout.setVisibility(View.VISIBLE);
        }
    }
}
