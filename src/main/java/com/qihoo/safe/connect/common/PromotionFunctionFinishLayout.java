/*
 * Shows a tappable row with a share icon. A click on the row sends a promotion event and opens the
 * system share chooser with a subject and text taken from string resources.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.UiUtils;

public class PromotionFunctionFinishLayout extends LinearLayout implements View.OnClickListener {
    private Context context;
    private ImageView shareIcon;
    /**
     * One feedback instance is created per layout and attached to the root row.
     */
    private UiUtils.TouchFeedback touchFeedback = new UiUtils.TouchFeedback();

    public PromotionFunctionFinishLayout(Context context) {
        this(context, null);
    }

    public PromotionFunctionFinishLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PromotionFunctionFinishLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.promotion_function_finish, this);

        this.shareIcon = (ImageView)this.findViewById(R.id.device_action_finish_function_share);
        this.shareIcon.setImageDrawable(IconFont.createSmallIcon(context, R.string.ic_share,
                ContextCompat.getColor(context, R.color.colorDeviceIcon)));

        View root = this.findViewById(R.id.device_action_finish_function_root);
        root.setOnTouchListener(this.touchFeedback);
        root.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only clicks on the root row act; other ids fall to the empty default.
        switch (view.getId()) {
            case R.id.device_action_finish_function_root:
                // The event is sent before sharing, so it is recorded even if the chooser fails to
                // open.
                AppState.getInstance().pushController.sendEvent(this.context, "Promotion", "Share");
                share(this.context);
            default:
        }
    }

    private void share(Context context) {
        // With a null context nothing happens, and no share is counted.
        if (context != null) {
            Resources res = context.getResources();
            Intent intent = new Intent("android.intent.action.SEND");
            // The share is counted before the chooser starts, so a failed launch still counts.
            AppState.getInstance().mainController.getStatistics().countShare();
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.SUBJECT", res.getString(R.string.share_link_title));
            intent.putExtra("android.intent.extra.TEXT", res.getString(R.string.share_link_content));
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, which lets the view's context start the chooser
            // even when that context is not an Activity.
            intent.addFlags(268435456);

            try {
                // Launch failures such as ActivityNotFoundException are printed and ignored, so a
                // tap never crashes the view.
                context.startActivity(Intent.createChooser(intent, res.getString(R.string.share_link_chooser)));
            } catch (Exception e) { //增加容错处理
                e.printStackTrace();
            }
        }
    }
}
