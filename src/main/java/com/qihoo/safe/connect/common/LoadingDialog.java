/*
 * Shows an untitled dialog that cannot be cancelled, with an icon that spins while the dialog is
 * visible. onCreate loads the rotation animation, show starts it on the icon, and dismiss stops
 * it.
 */
package com.qihoo.safe.connect.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.qihoo.safe.connect.R;

public class LoadingDialog extends Dialog {
    private Context context;
    private ImageView progressIcon;
    private Animation rotateAnimation;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.simple_progress_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Neither the back key nor a touch outside the dialog closes it; only a dismiss call does.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        progressIcon = findViewById(R.id.progress_icon);

        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.progress_rotate);
        // A linear interpolator keeps the rotation at a constant speed instead of easing at the
        // ends of each cycle.
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
    }

    @Override
    public void show() {
        super.show();
        // On the first show, onCreate runs inside super.show(), so the animation is already loaded
        // by the time this check runs.
        if (rotateAnimation != null) {
            progressIcon.startAnimation(rotateAnimation);
        }

    }

    @Override
    public void dismiss() {
        super.dismiss();
        progressIcon.clearAnimation();
    }
}
