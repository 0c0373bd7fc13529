/*
 * Row that shows a key label and its value, inflated from a layout; each setter hides its label
 * when given null instead of setting text.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;

public class KeyValueView extends LinearLayout
{
    private TextView keyView;
    private TextView valueView;

    public KeyValueView(Context context)
    {
        this(context, null, 0);
    }


    public KeyValueView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_info_value, this);

        keyView = (TextView) findViewById(R.id.info_key_name);
        valueView = (TextView) findViewById(R.id.info_value_name);
    }

    /**
     * A label hidden by null is not made visible again by a later non-null call; only its text
     * changes.
     */
    public void setInfoKey(String key)
    {
        if (key == null)
        {
            keyView.setVisibility(View.GONE);
        }
        else
        {
            keyView.setText(key);
        }
    }

    public void setInfoValue(String value)
    {
        if (value == null)
        {
            valueView.setVisibility(View.GONE);
        }
        else
        {
            valueView.setText(value);
        }
    }

    /**
     * After a null call this still returns the earlier text, since null only hides the label.
     */
    public String getInfoKey()
    {
        return keyView.getText().toString();
    }

    public String getInfoValue()
    {
        return valueView.getText().toString();
    }
}
