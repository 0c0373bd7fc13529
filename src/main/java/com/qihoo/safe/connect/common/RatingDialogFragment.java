/*
 * Shows a rating prompt as a DialogFragment: a dialog built around an inflated layout with a row
 * of star images and two buttons. When the dialog appears, onShow plays a staggered highlight and
 * pulse on each star. The rate button tries to open the app's store page and then dismisses the
 * dialog, while the cancel button only dismisses it. Any failure to open the page ends in a toast.
 */
package com.qihoo.safe.connect.common;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.List;

/**
 * 星级对话框
 */
public class RatingDialogFragment extends android.support.v4.app.DialogFragment implements DialogInterface.OnShowListener, View.OnClickListener {

    /**
     * Tag used when logging unexpected errors from rateApp.
     */
    private final String logTag = "Connect.RatingDialogFragment";
    private ViewGroup ratingStars;

    /**
     * A public no-argument constructor lets the framework recreate the fragment, for example after
     * a configuration change.
     */
    public RatingDialogFragment() {
    }

    public static RatingDialogFragment newInstance() {
        return new RatingDialogFragment();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated without a parent because the dialog's setContentView attaches it
        // later. ratingStars is kept for the animation that runs in onShow.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rating, null, false);
        ratingStars = (ViewGroup) view.findViewById(R.id.rating_stars);

        setupButton(view.findViewById(R.id.dialog_rating_action_cancel));
        setupButton(view.findViewById(R.id.dialog_rating_action_rate));

        // The dialog's onCreate runs when the dialog is first shown, so the title feature is
        // requested before the prebuilt view becomes its content.
        Dialog dialog = new Dialog(getActivity()) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                requestWindowFeature(Window.FEATURE_NO_TITLE);

                setContentView(view);
                getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        };

        // The fragment itself listens for the show event so it can start the star animation.
        dialog.setOnShowListener(this);
        return dialog;
    }

    /**
     * Each button gets its own touch feedback listener and sends its clicks to onClick.
     */
    private void setupButton(View button) {
        button.setOnTouchListener(new UiUtils.TouchFeedback());
        button.setOnClickListener(this);
    }

    private void rateApp(Context context) {
        String pkgName = context.getPackageName();
        try {
            // The market scheme URI can match any installed store app; the loop below narrows the
            // intent to a package whose name contains com.android.vending.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
            boolean suc = false;
            //获取所有能够处理应用市场scheme的app列表
            List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
            //遍历app列表，检查Google Play是否可以处理，可以找到play，停止搜索，跳转到play的应用详情
            for (ResolveInfo info : infos) {
                if (info.activityInfo.packageName.contains("com.android.vending")) {
                    // Setting the component makes the intent explicit, so only that store activity
                    // opens. NEW_TASK with RESET_TASK_IF_NEEDED starts it in its own task.
                    intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                    suc = true;
                    break;
                }
            }
            //都没有找到play，tosat：你所在的地区不支持当前url
            if (!suc) {
                Toast.makeText(getContext(), getString(R.string.error_url_not_access), Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException e) {
            //如果有异常，则认为没有设置play
            try {
                // This is reached only when a startActivity call above throws
                // ActivityNotFoundException, not when no store package matched. The web URL is
                // then opened by whatever app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                //如果打开任然有异常，tosat：你所在的地区不支持当前url
                Toast.makeText(getContext(), getString(R.string.error_url_not_access), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            //任何未知异常，Toast：你所在的地区不支持当前url
            Toast.makeText(getContext(), getString(R.string.error_url_not_access), Toast.LENGTH_SHORT).show();
            // Only this catch-all branch logs the stack trace.
            Logger.log(logTag, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        playStarAnimations();
    }

    /**
     * Every child of ratingStars must be an ImageView whose drawable is a TransitionDrawable, or
     * the casts throw. Star i starts after 500 + (i - 1) * 200 ms, so stars 0, 1 and 2 start at
     * 300, 500 and 700 ms. Each star runs a 500 ms drawable transition and a 300 ms scale pulse
     * from 1 to 1.5 and back on both axes.
     */
    private void playStarAnimations() {
        if (ratingStars != null) {
            int childCount = ratingStars.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final ImageView starImage = (ImageView) ratingStars.getChildAt(i);
                final TransitionDrawable transition = (TransitionDrawable) starImage.getDrawable();

                // Posting to the star container runs each star's step on the UI thread after its
                // delay.
                ratingStars.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        transition.startTransition(500);

                        ObjectAnimator animatorX = ObjectAnimator.ofFloat(starImage, "scaleX", 1f, 1.5f, 1f);
                        ObjectAnimator animatorY = ObjectAnimator.ofFloat(starImage, "scaleY", 1f, 1.5f, 1f);

                        AnimatorSet set = new AnimatorSet();
                        set.play(animatorX).with(animatorY);
                        set.setDuration(300);
                        set.start();
                    }
                }, 500 + (i - 1) * 200);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Rate runs rateApp first; both buttons then make the same dismiss() call.
            case R.id.dialog_rating_action_cancel:
                dismiss();
                break;
            case R.id.dialog_rating_action_rate:
                rateApp(getActivity());
                dismiss();
                break;
        }
    }
}
