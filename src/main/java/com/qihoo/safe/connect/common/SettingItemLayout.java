/*
 * Base row for a setting: subclasses bind a setting and refresh their views, while this class
 * supplies icon lookup and press handling. A touch listener installed in the constructor lays a
 * tinted mask child over the row while a finger is down and removes it on lift or cancel. It
 * reports a click only when the lift lands inside the row.
 */
package com.qihoo.safe.connect.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.SettingsManager;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.UiUtils;

/*clicked event and descript
*
* 普通点击事件处理
*
* */
public abstract class SettingItemLayout extends RelativeLayout {

    public  SettingItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The listener is set on the row itself, so it sees every touch on the row.
        setOnTouchListener(new MaskTouchListener(context));
    }

    public void setOnSettingClickListener(OnSettingClickListener listener) {
        this.clickListener = listener;
    }
    public abstract void bind(SettingsManager.Setting setting, boolean isEnable);
    /**
     * 刷新布局
     */
    public abstract void refresh();
    /**
     * 获取icon
     */
    protected Drawable resolveIcon(Context context, SettingsManager.Setting setting) {
        // An icon resource of 0 means no icon. An Integer extra of 1 marks the resource as an
        // icon-font glyph drawn in the settings tint; anything else loads it as a drawable.
        if (setting.getIconRes() == 0) {
            return null;
        } else {
            if(setting.getExtra() instanceof Integer && (Integer)(setting.getExtra()) == 1){
                return IconFont.createSmallIcon(getContext(), setting.getIconRes(),
                        ContextCompat.getColor(getContext(), R.color.colorTabIconSettings));
            } else {
                return ContextCompat.getDrawable(context,setting.getIconRes());
            }
        }
    }

    /**
     * 点击事件
     */
    private class MaskTouchListener implements OnTouchListener {
        /**
         * One mask view is kept for the row's lifetime; it is added on down and removed on lift or
         * cancel.
         */
        private FrameLayout maskView = null;

        public MaskTouchListener(Context context) {
            maskView = new FrameLayout(context);
            maskView.setBackgroundResource(R.color.colorFunctionClickMask);
            maskView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean handled = true;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The mask is resized to the row's current size on each press, so it covers
                    // the row even after the row's size has changed.
                    ViewGroup.LayoutParams params = maskView.getLayoutParams();
                    params.height = container.getHeight();
                    params.width = container.getWidth();
                    maskView.setLayoutParams(params);
                    container.addView(maskView);
                    break;
                case MotionEvent.ACTION_UP:
                    if (clickListener != null && UiUtils.isInside(view, motionEvent)) {
                        // The row itself, not the touched view, is passed to the listener.
                        clickListener.onSettingClick(container);
                    }
                    // fall through to remove the mask
                case MotionEvent.ACTION_CANCEL:
                    container.removeView(maskView);
                    break;
                default:
                    // Other actions, such as moves, are not reported as handled.
                    handled = false;
                    break;
            }

            return handled;
        }
    }

    public interface OnSettingClickListener {
        void onSettingClick(View view);
    }

    private OnSettingClickListener clickListener = null;
    /**
     * Lets the inner listener reach the outer layout.
     */
    private SettingItemLayout container = this;
}
