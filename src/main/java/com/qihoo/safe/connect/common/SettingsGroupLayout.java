/*
 * Group container that inflates its own layout and shows a title taken from the SettingsGroup
 * styled attribute or set later through setTitle.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;

public class SettingsGroupLayout extends LinearLayout{


    public   SettingsGroupLayout (Context context) {
        this(context, null, 0);
    }

    public SettingsGroupLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsGroupLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_group_card,this);
        titleView =(TextView)findViewById(R.id.settings_group_title);

        // The title is read by position in the SettingsGroup styleable array; the typed array is
        // recycled even if setting the title throws.
        TypedArray sg=context.obtainStyledAttributes(attrs,R.styleable.SettingsGroup,0,0);
        try{
            setTitle(sg.getString(0));
        }finally {
            sg.recycle();
        }
    }
    public void setTitle(String title){
        if(titleView !=null){
            titleView.setText(title);
        }

    }
    public TextView titleView;
}
