/*
 * Builds view animations: a looping rotation for loading spinners, plus property animators for
 * slide, pop and fade transitions that also switch the view's visibility at their start or end.
 * The Animator factories only configure and return, so callers must call start(). Slide distances
 * come from the view's measured size, so a view not yet measured moves by 0.
 */
package com.qihoo.safe.connect.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.qihoo.safe.connect.R;

public class ViewAnimations {
    /**
     * 显示加载动画
     *
     * @param context 上下文
     * @param view    动画载体
     */
    public static void startLoading(Context context, ImageView view) {
        // A null view is ignored; otherwise the view is made visible before the rotation starts,
        // and the linear interpolator keeps the spin at constant speed rather than easing.
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            Animation rotate = AnimationUtils.loadAnimation(context, R.anim.progress_rotate);
            rotate.setInterpolator(new LinearInterpolator());
            view.startAnimation(rotate);
        }
    }

    /**
     * 取消加载动画
     *
     * @param view 动画载体
     */
    public static void stopLoading(ImageView view) {
        if (view != null) {
            // Clearing the animation stops the rotation before the view is removed from layout
            // with GONE.
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }
    }

    public static Animator slideInFromBottom(final View animTarget, int duration) {
        // Single end value: moves from the current translationY down by the measured height, while
        // alpha runs from 1 to 0 over the first half and then stays 0.
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(animTarget, "translationY",
            animTarget.getMeasuredHeight());
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(animTarget, "alpha", 1, 0, 0);

        AnimatorSet anim = new AnimatorSet();
        anim.play(animatorY).with(animatorAlpha);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden at the end so the transparent view stops receiving touches but keeps its
                // layout space.
                animTarget.setVisibility(View.INVISIBLE);
            }
        });
        return anim;
    }

    public static Animator slideOutToTop(final View animTarget, int duration) {
        // Mirror of the previous slide, moving up by the measured height; e.g. a 200px view ends
        // at translationY -200 and becomes INVISIBLE.
        ObjectAnimator animY = ObjectAnimator.ofFloat(animTarget, "translationY", -animTarget
            .getMeasuredHeight());
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(animTarget, "alpha", 1, 0, 0);

        AnimatorSet anim = new AnimatorSet();
        anim.play(animY).with(animatorAlpha);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animTarget.setVisibility(View.INVISIBLE);
            }
        });
        return anim;
    }

    public static Animator slideInFromTop(final View animTarget, int duration) {
        // Starts one height below its resting place and settles at 0; alpha stays 0 for the first
        // half and then rises to 1, so the view appears only as it nears its place.
        ObjectAnimator animY = ObjectAnimator.ofFloat(animTarget, "translationY",
            animTarget.getMeasuredHeight(), 0);
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(animTarget, "alpha", 0, 0, 1);
        AnimatorSet anim = new AnimatorSet();
        anim.play(animY).with(animatorAlpha);
        anim.setInterpolator(new DecelerateInterpolator(2));
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible at start because the view may still be INVISIBLE from an earlier
                // slide or fade-out.
                animTarget.setVisibility(View.VISIBLE);
            }
        });
        return anim;
    }

    public static Animator slideInFromRight(final View animTarget, int duration) {
        // Enters from one full measured width to the right; DecelerateInterpolator(2) slows the
        // end more sharply than the default factor.
        ObjectAnimator animX = ObjectAnimator.ofFloat(animTarget, "translationX",
            animTarget.getMeasuredWidth(), 0);
        AnimatorSet anim = new AnimatorSet();
        anim.play(animX);
        anim.setInterpolator(new DecelerateInterpolator(2));
        anim.setDuration(duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animTarget.setVisibility(View.VISIBLE);
            }
        });
        return anim;
    }

    public static Animator popIn(final View animTarget, int duration) {
        // Alpha reaches 1 by halfway and holds, while both scales grow from 0; the
        // OvershootInterpolator briefly pushes scale past 1 before it settles.
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 0, 1, 1);
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 0, 1);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 0, 1);
        Animator animator = ObjectAnimator.ofPropertyValuesHolder(animTarget, pvhAlpha, pvhScaleX,
            pvhScaleY).setDuration(duration);
        animator.setInterpolator(new OvershootInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animTarget.setVisibility(View.VISIBLE);
            }
        });
        return animator;
    }

    public static Animator fadeIn(final View animTarget, int duration) {
        // Always starts from alpha 0, so an already visible view jumps to transparent before
        // fading in.
        ObjectAnimator animator = ObjectAnimator.ofFloat(animTarget, "alpha", 0, 1).setDuration(
            duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animTarget.setVisibility(View.VISIBLE);
            }
        });
        return animator;
    }

    public static Animator fadeOut(final View animTarget, int duration) {
        // Always starts from alpha 1; the view is set INVISIBLE once it is fully transparent.
        ObjectAnimator animator = ObjectAnimator.ofFloat(animTarget, "alpha", 1, 0).setDuration(
            duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animTarget.setVisibility(View.INVISIBLE);
            }
        });
        return animator;
    }
}
