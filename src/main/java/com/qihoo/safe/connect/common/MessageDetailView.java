/*
 * Row of key, colon and value with plain and spanned setters, a way to measure and fix the key's
 * width, and optional click handling on the key and touch handling on the value.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.UiUtils;

public class MessageDetailView extends LinearLayout
{
    private TextView keyView;
    private TextView valueView;
    private TextView colonView;

    public MessageDetailView(Context context)
    {
        this(context, null, 0);
    }


    public MessageDetailView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message_detail_info, this);

        keyView = (TextView)findViewById(R.id.message_detail_key);
        valueView = (TextView)findViewById(R.id.message_detail_value);
        colonView = (TextView)findViewById(R.id.message_detail_colon);
    }

    public void setInfoKey(String key)
    {
        keyView.setText(key);
    }


    /**
     * Spanned keys are stored in a Spannable buffer, so their styling spans are kept.
     */
    public void setInfoKey(Spanned key)
    {
        keyView.setText(key, TextView.BufferType.SPANNABLE);
    }

    public void setInfoValue(String value)
    {
        valueView.setText(value);
    }


    public void setInfoValue(Spanned value)
    {
        valueView.setText(value, TextView.BufferType.SPANNABLE);
    }

    public String getInfoKey()
    {
        return keyView.getText().toString();
    }

    public String getInfoValue()
    {
        return valueView.getText().toString();
    }

    /**
     * Pixel width of the key's text drawn with the label's own paint, without padding;
     * setInfoKeyWidth can then fix the label to a chosen width.
     */
    public float getInfoKeyMeasureWidth()
    {
        return keyView.getPaint().measureText(keyView.getText().toString());
    }

    public void setInfoKeyWidth(int maxWidth)
    {
        keyView.setWidth(maxWidth);
    }

    /**
     * Hides the colon too, so a key-only row shows no trailing colon.
     */
    public void hideValue()
    {
        valueView.setVisibility(GONE);
        colonView.setVisibility(GONE);
    }

    /**
     * Does nothing for a null listener; otherwise adds press feedback, the click listener and a
     * tag the listener can read back from the view.
     */
    public void bindKey(OnClickListener listener, Object tag)
    {
        if (listener != null)
        {
            keyView.setOnTouchListener(touchListener);
            keyView.setOnClickListener(listener);
            keyView.setTag(tag);
        }
    }


    public void setValueOnTouchListener(OnTouchListener listener)
    {
        if (listener != null)
        {
            valueView.setOnTouchListener(listener);
        }
    }

    /**
     * Field initializers run before the constructor body, so this exists whenever bindKey is
     * called.
     */
    private UiUtils.TouchFeedback touchListener = new UiUtils.TouchFeedback();
}
