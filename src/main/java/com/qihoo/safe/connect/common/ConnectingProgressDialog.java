/*
 * Shows a borderless dialog with a transparent background while connecting to a device, with a
 * title and three dots that pulse one after another in an endless loop. When a dot's scale-up part
 * ends, it starts the next dot's animation, so after show() starts the first dot the cycle runs 0,
 * 1, 2, 0. Pressing back reports a cancel event and, when a device was given, sends a cancel
 * command for the full check through the connection controller before closing.
 */
package com.qihoo.safe.connect.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.util.UiUtils;

public class ConnectingProgressDialog extends Dialog{
    public ConnectingProgressDialog(Context context, DeviceInfo device){
        super(context);
        // device may be null; a back press then skips the cancel command and only reports the
        // event.
        this.device = device;
        this.context = context;
    }
    /**
     * Must be called before a back press for the cancel command to carry a callback; otherwise
     * null is passed.
     */
    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.connecting_progress_layout);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(false);

        titleView=(TextView)findViewById(R.id.connecting_title);
        dotViews[0]=findViewById(R.id.connecting_dot_one);
        dotViews[1]=findViewById(R.id.connecting_dot_two);
        dotViews[2]=findViewById(R.id.connecting_dot_three);

        // The argument is the index of the dot to start next, not the dot this set belongs to: dot
        // 0 hands off to 1, 1 to 2, and 2 back to 0.
        dotAnimations[0]=createDotAnimation(1);
        dotAnimations[1]=createDotAnimation(2);
        dotAnimations[2]=createDotAnimation(0);
    }
    @Override
    public void onBackPressed() {
        AppState.getInstance().pushController.sendEvent(context, "Dashboard", "Cancel_Connection");
        if(device != null){
            AppState.getInstance().connectionController.executeAction(ActionController.ActionType.PCSAFE_FULL_CHECK,
                    ActionController.ControlCommand.CANCEL_CONTROL_COMMAND,device,callback);
        }
        super.onBackPressed();
    }
    /**
     * Does nothing until onCreate has found the title view, which happens on the first show().
     */
    public void setTitleText(String text){
        if(titleView !=null){
            titleView.setText(text);
            titleView.invalidate();
        }
    }
    /**
     * Builds a 390 ms pulse that grows to 1.2x and shrinks back about the dot's centre: each half
     * lasts 390 / 2 = 195 ms, and the shrink starts 390 / 3 = 130 ms in, so the two halves
     * overlap.
     */
    private AnimationSet createDotAnimation(final int dotIndex){
        final AnimationSet animationSet=new AnimationSet(false);

        final Animation scaleUp=new ScaleAnimation(1f,1.2f,1f,1.2f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        final Animation scaleDown=new ScaleAnimation(1.2f,1f,1.2f,1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        final LinearInterpolator linearInterpolator=new  LinearInterpolator();

        scaleUp.setInterpolator(linearInterpolator);
        scaleUp.setDuration(ANIMATION_DURATION/2);

        scaleDown.setInterpolator(linearInterpolator);
        scaleDown.setDuration(ANIMATION_DURATION/2);
        scaleDown.setStartOffset(ANIMATION_DURATION/3);

        // when one dot finishes scaling up, start the next dot's animation
        scaleUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Before starting the next dot, gives it a start delay of one third of its set's
                // duration, which spaces the handoffs.
                dotAnimations[dotIndex].setStartOffset(dotAnimations[dotIndex].getDuration()/3);
                dotViews[dotIndex].startAnimation(dotAnimations[dotIndex]);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animationSet.addAnimation(scaleUp);
        animationSet.addAnimation(scaleDown);

        return animationSet;
    }
    @Override
    public void show(){
        // super.show() runs onCreate the first time, which fills dotViews and dotAnimations;
        // starting the first dot before this call would find empty arrays.
        super.show();
        dotViews[0].startAnimation(dotAnimations[0]);

    }
    @Override
    public void dismiss(){
        for(View dotView: dotViews){
            UiUtils.stopAnimation(dotView);
        }
        super.dismiss();
    }
    private final String TAG = "Connect.ConnectingProgressDialog";
    private View[] dotViews=new View[3];
    private Animation[] dotAnimations=new Animation[3];
    private TextView titleView;
    private final int ANIMATION_DURATION=390;
    private Context context;
    private DeviceInfo device;
    private ResponseCallback callback=null;
}
