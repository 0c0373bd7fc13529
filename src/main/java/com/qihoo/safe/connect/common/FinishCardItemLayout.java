/*
 * Inflates a result row into itself and exposes setters that replace the text of its title, count
 * and unit views.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;

public class FinishCardItemLayout extends LinearLayout {
    private TextView titleText;
    private TextView countText;
    private TextView unitText;

    public FinishCardItemLayout(Context context) {
        this(context, null, 0);
    }

    public FinishCardItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here, so the child views are inflated and bound whether the view
     * is built in code or from XML. The setters rely on these lookups having found their views.
     */
    public FinishCardItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_item_finish_item, this);
        titleText = (TextView)findViewById(R.id.finish_item_title);
        countText = (TextView)findViewById(R.id.finish_item_count);
        unitText = (TextView)findViewById(R.id.finish_item_unit);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setCount(String count) {
        countText.setText(count);
    }

    public void setUnit(String unit) {
        unitText.setText(unit);
    }
}
