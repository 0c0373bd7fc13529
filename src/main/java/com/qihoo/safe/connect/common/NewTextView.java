/*
 * Row with an index label and a content label, inflated from a layout; passing null to either
 * setter hides that label instead of setting text.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;

public class NewTextView extends LinearLayout
{
    private TextView indexView;
    private TextView contentView;

    public NewTextView(Context context)
    {
        this(context, null, 0);
    }


    public NewTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_new_text, this);

        indexView = (TextView) findViewById(R.id.new_content_index);
        contentView = (TextView) findViewById(R.id.new_content);
    }

    /**
     * A label hidden by null is not shown again by a later non-null call; only its text changes.
     */
    public void setNewIndex(String index)
    {
        if (index == null)
        {
            indexView.setVisibility(View.GONE);
        }
        else
        {
            indexView.setText(index);
        }
    }

    /**
     * Same rule as setNewIndex, applied to the content label.
     */
    public void setNewContent(String content)
    {
        if (content == null)
        {
            contentView.setVisibility(View.GONE);
        }
        else
        {
            contentView.setText(content);
        }
    }
}
