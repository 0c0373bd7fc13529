package com.qihoo.safe.connect.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.text.TextIconDrawable;

public class IconFont {
    /**
     * Loaded on first use and shared by every icon afterwards.
     */
    private static Typeface iconTypeface = null;

    /**
     * Only the first caller's context is used to read the asset.
     */
    private static Typeface getIconTypeface(Context context) {
        if (iconTypeface == null) {
            iconTypeface = Typeface.createFromAsset(context.getAssets(), "iconfont/Connect_IC.ttf");
        }
        return iconTypeface;
    }

    /**
     * 设置 TextView 左侧的图标字体小图标
     *
     * @param view  TextView
     * @param icon  图标的 resId
     * @param color 图标颜色
     */
    public static void setIcon(TextView view, int icon, int color) {
        // Sets the left drawable and clears the top, right and bottom ones.
        view.setCompoundDrawablesWithIntrinsicBounds(createSmallIcon(view.getContext(), icon, color), null, null, null);
    }

    /**
     * 创建对应尺寸的图标字体小图标
     *
     * @param context 上下文
     * @param icon    图标的 resId
     * @param color   图标颜色
     * @return TextIconDrawable
     */
    public static TextIconDrawable createSmallIcon(Context context, int icon, int color) {
        return createIcon(context, icon, context.getResources().getDimensionPixelSize(R.dimen.icon_size_small), color);
    }

    /**
     * 创建对应尺寸的图标字体小图标
     *
     * @param context 上下文
     * @param icon    图标的 resId
     * @param size    图标尺寸
     * @param color   图标颜色
     * @return TextIconDrawable
     */
    public static TextIconDrawable createIcon(Context context, int icon, int size, int color) {
        // icon names a string resource whose text is the glyph drawn with the icon font.
        return TextIconDrawable.create(getIconTypeface(context), context.getString(icon), size, color);
    }
}
