/*
 * Inflates a layout holding one text button and uses it as a switch link. Its title comes from the
 * first LoginSwitchContent attribute or from setTitle, and callers attach a click listener tagged
 * with an int and can set an icon-font drawable.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.text.TextIconDrawable;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.UiUtils;

/**
 * 登录切换布局
 */
public class LoginSwitchLayout extends RelativeLayout {
    private TextView switchButton;
    /**
     * Kept so setIconFont can build the icon and resolve its colour later.
     */
    private Context context;

    public LoginSwitchLayout(Context context) {
        this(context, null);
    }

    public LoginSwitchLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginSwitchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.login_switch_layout, this);

        this.switchButton = (TextView)this.findViewById(R.id.login_switch_btn);
        this.switchButton.setOnTouchListener(new UiUtils.TouchFeedback());

        this.context = context;

        // Index 0 is the first attribute in the LoginSwitchContent styleable. If the attribute is
        // absent, getString returns null and the button shows no text. recycle runs in finally so
        // the array is released even if setText throws.
        TypedArray obtainStyledAttr = context.obtainStyledAttributes(attrs, R.styleable.LoginSwitchContent, 0, 0);

        try {
            String title = obtainStyledAttr.getString(0);
            this.switchButton.setText(title);
        } finally {
            obtainStyledAttr.recycle();
        }
    }

    public void setTitle(String title) {
        this.switchButton.setText(title);
    }

    /**
     * which is stored as the view tag, so one shared listener can tell switches apart through
     * getTag.
     */
    public void setSwitchClickListener(View.OnClickListener clickListener, int which) {
        this.switchButton.setOnClickListener(clickListener);
        this.switchButton.setTag(which);
    }

    /**
     * which is passed to IconFont as the icon to create; the drawable goes at the start side with
     * the dimension padding between it and the text.
     */
    public void setIconFont(int which) {
        TextIconDrawable loginSwitchDrawable = IconFont.createSmallIcon(this.context, which, ContextCompat.getColor(this.context, R.color.colorAuthMoreAction));
        this.switchButton.setCompoundDrawables(loginSwitchDrawable, null, null, null);
        int padding = this.getResources().getDimensionPixelOffset(R.dimen.login_switch_icon_padding);
        this.switchButton.setCompoundDrawablePadding(padding);
    }
}
