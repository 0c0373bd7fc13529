/*
 * Draws a toggle switch from three styled drawables: a thumb, an off-state track and an on-state
 * overlay whose opacity follows the thumb. onMeasure scales the track and thumb to the requested
 * size, onLayout pins the track to the right edge under the vertical gravity, and onDraw paints
 * track, overlay and thumb at thumbPosition. A touch that starts on the thumb becomes a drag once
 * it passes the touch slop; on release, a fast fling picks the side by its direction, otherwise
 * the nearer half wins, and the thumb animates there. Plain taps fall through to CompoundButton,
 * whose toggle reaches setChecked and moves the thumb without animation.
 */
package com.qihoo.safe.connect.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;

import com.qihoo.safe.connect.R;

public class QihooSwitch extends CompoundButton{
    private static final int[] CHECKED_STATE_SET ={
        android.R.attr.state_checked
    };
    /**
     * Shared scratch rectangle: onMeasure, hitThumb, onDraw and getThumbScrollRange each overwrite
     * it with some drawable's padding, so a value read from it holds only until the next of these
     * calls.
     */
    private final Rect trackPadding =new Rect();

    private Drawable thumbDrawable;
    private Drawable trackOffDrawable;//开关关闭状态的轨道底色
    private Drawable trackOnDrawable;//开关打开状态的轨道叠加层

    private Drawable thumbSource;
    private Drawable trackSource;
    private Drawable overlaySource;
    private Drawable currentTrack;

    private Context context;

    private int thumbMargin;// custom layout thumb margin
    private int trackMargin;// custom layout track margin
    private int textSpacing;

    private int trackWidth;
    private int trackHeight;
    private int thumbWidth;
    private int thumbHeight;

    private int trackSourceWidth;
    private int trackSourceHeight;
    private int thumbSourceWidth;
    private int thumbSourceHeight;

    private int trackLeft;
    private int trackRight;
    private int trackTop;
    private int trackBottom;
    private int thumbInset;//根据thumbheight计算得出

    /**
     * Thumb offset in pixels from the track's inner left edge, kept between 0 and
     * getThumbScrollRange().
     */
    private float thumbPosition;


    /**
     * dragState goes from rest to down when a touch lands on the thumb, from down to dragging once
     * the slop is passed, and back to rest on release.
     */
    private static final int touch_state_rest = 0;
    private static final int touch_state_down = 1;
    private static final int touch_state_dragging = 2;

    private int touchSlop;
    private int minFlingVelocity;
    private int dragState;
    private float lastX;
    private float lastY;
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    private ValueAnimator animator;

    public QihooSwitch(Context context) {
        this(context, null);
        this.context=context;
    }

    public QihooSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.switchStyle);
        this.context=context;

    }

    public QihooSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context =context;

        // Attributes are read by position in the SwitchButton styleable array; the thumb and track
        // drawables must be supplied, since their intrinsic sizes are read below without a null
        // check.
        TypedArray sb = context.obtainStyledAttributes(attrs,
                R.styleable.SwitchButton, defStyleAttr, 0);

        thumbSource=sb.getDrawable(0);
        trackSource=sb.getDrawable(1);
        overlaySource=sb.getDrawable(2);
        thumbMargin=sb.getDimensionPixelSize(3,0);
        trackMargin=sb.getDimensionPixelSize(4,0);
        textSpacing=sb.getDimensionPixelSize(5,0);
        // Until the first measure with nonzero sizes, currentTrack points at the source track so
        // getThumbScrollRange has padding to read.
        currentTrack=trackSource;
        sb.recycle();


        ViewConfiguration config=ViewConfiguration.get(context);
        touchSlop=config.getScaledTouchSlop();
        minFlingVelocity=config.getScaledMinimumFlingVelocity();
        refreshDrawableState();
        // Re-applies the checked state through the override below, which jumps the thumb; onLayout
        // places it again once sizes are known.
        setChecked(isChecked());

        trackSourceWidth =trackSource.getIntrinsicWidth();
        trackSourceHeight =trackSource.getIntrinsicHeight();

        thumbSourceWidth =thumbSource.getIntrinsicWidth();
        thumbSourceHeight =thumbSource.getIntrinsicHeight();


    }


    private Drawable scaleDrawable(Drawable src,int w,int h){
        return  src;
    }


    //assign trackOff trackOn thumb width and height
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        trackSource.getPadding(trackPadding);//track-contain-thumb Padding

        float scaleTrackOff = 1f;//1f不拉伸  >1:拉伸
        float scaleThumb = 1f;

        //不等说明需要拉伸
        if(trackSourceWidth != widthSize && widthSize != 0){
            scaleTrackOff = (float) widthSize/trackSourceWidth;
        }

        if(trackSourceHeight != heightSize && heightSize != 0){
            scaleThumb = (float) heightSize / trackSourceHeight;
        }

        int desiredWidth = (int) (trackSourceWidth * scaleTrackOff);
        int desiredHeight = (int) (trackSourceHeight * scaleThumb);

        // Thumb width follows the track's width scale and thumb height the track's height scale,
        // so the thumb keeps its proportion to the track on each axis.
        thumbWidth = (int) (scaleTrackOff * thumbSourceWidth);
        thumbHeight = (int) (thumbSourceHeight * scaleThumb);

        switch (widthMode){
            case View.MeasureSpec.AT_MOST:
                widthSize = Math.min(widthSize,desiredWidth);
                break;
            default:
                break;

        }

        switch (heightMode){
            case View.MeasureSpec.AT_MOST:
                heightSize = Math.min(heightSize,desiredHeight);
                break;
            default:
                break;
        }

        trackWidth = desiredWidth;
        trackHeight = desiredHeight;

        // The drawing drawables are assigned only when every size is nonzero; onDraw and hitThumb
        // read them, so a measure pass with nonzero sizes must come before the first draw or
        // touch.
        if(trackWidth != 0 && trackHeight != 0 && thumbWidth != 0 && thumbHeight != 0){
            //缩放thumbdrawable
            thumbDrawable = scaleDrawable(thumbSource,thumbWidth,thumbHeight);
            trackOffDrawable = scaleDrawable(trackSource,trackWidth,trackHeight);
            trackOnDrawable = scaleDrawable(overlaySource,trackWidth,trackHeight);
            currentTrack = trackOffDrawable;
        }

        //thumb和track 垂直居中显示
        thumbInset = (trackHeight - thumbHeight)/2;
        // trackWidth is set before this call because TextView's measurement adds
        // getCompoundPaddingRight, which includes it, to the width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //measured height must be at least the desired height
        if(getMeasuredHeight() < desiredHeight){
            setMeasuredDimension(getMeasuredWidth(), desiredHeight);
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Skips the superclass's population, so no text from this view is added to the event.
        return false;
    }

    /**
     * Hit box: vertically the whole track plus the slop above and below; horizontally from the
     * rounded thumb position minus the slop, spanning the thumb width, its padding and one slop.
     * Example: trackLeft 10, thumbPosition 20.4, slop 8 and a 60 px thumb with no padding give x
     * from 22 to 90.
     */
    private boolean hitThumb(float x, float y) {
        thumbDrawable.getPadding(trackPadding);
        final int thumbTop = trackTop - touchSlop;
        final int thumbLeft = trackLeft + (int)(thumbPosition +0.5f) - touchSlop;
        final int thumbWidth = QihooSwitch.this.thumbWidth + trackPadding.left
                + trackPadding.right + touchSlop;
        final int thumbBottom = trackBottom + touchSlop;
        return x > thumbLeft && x < thumbLeft + thumbWidth && y > thumbTop
                && y < thumbBottom;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event goes to the velocity tracker so that a release can measure fling speed.
        velocityTracker.addMovement(ev);
        final int action = ev.getActionMasked();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                final float x = ev.getX();
                final float y = ev.getY();
                //按下点落在滑块上时开始跟踪
                if(isEnabled() && hitThumb(x,y)){
                    dragState = touch_state_down;
                    lastX = x;
                    lastY = y;
                }
                // A down that misses the thumb, or any down while disabled, leaves the state at
                // rest; either way the event still reaches CompoundButton below, so a tap can
                // toggle.
                break;

            case MotionEvent.ACTION_MOVE:
                switch (dragState){
                    // Moves in a gesture that did not start on the thumb are consumed here and
                    // never reach the superclass.
                    case touch_state_rest:
                        return true;
                    case touch_state_down:
                        final float moveX = ev.getX();
                        final float moveY = ev.getY();

                        // Passing the slop on either axis starts the drag, and the parent is told
                        // not to intercept, so a scrolling container cannot take the gesture.
                        if(Math.abs(moveX - lastX) > touchSlop || Math.abs(moveY - lastY) > touchSlop){
                            dragState = touch_state_dragging;
                            getParent().requestDisallowInterceptTouchEvent(true);
                            lastX = moveX;
                            lastY = moveY;
                            return  true;
                        }
                        break;
                    case touch_state_dragging:
                        final float thumbPos = ev.getX();
                        // The thumb moves by the finger's x change, clamped to 0..scroll range.
                        // lastX changes only when the position changes, so after the thumb hits an
                        // end it moves again only once the finger comes back past the x where it
                        // got there.
                        final float newThumbPos =
                                Math.max(0,Math.min(thumbPos - lastX + thumbPosition,getThumbScrollRange()));

                        if(newThumbPos != thumbPosition){
                            thumbPosition =newThumbPos;
                            lastX = thumbPos;
                            invalidate();
                        }
                        return  true;
                    default:
                        break;

                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag ends in handleRelease and the event is not passed on, so CompoundButton
                // does not also treat the lift as a click.
                if(dragState == touch_state_dragging){
                    handleRelease(ev);
                    return true;
                }
                // A lift without a drag resets tracking and falls through to the superclass, where
                // a tap toggles.
                dragState = touch_state_rest;
                velocityTracker.clear();
                break;
        }
            return super.onTouchEvent(ev);
    }


    //主要为了抬起时杀死中间状态
    private void sendCancelEvent(MotionEvent rawMotion) {
        // The copy goes to the superclass as a cancel, so its pressed state ends without the lift
        // counting as a click; the copy is recycled after use.
        MotionEvent cancel = MotionEvent.obtain(rawMotion);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**handle touch up and cancel event after dragging
     */

    private void handleRelease(MotionEvent event) {
        dragState = touch_state_rest;
        // The change is committed only on a lift while enabled; a cancel or a disabled view
        // animates the thumb back to the current checked state.
        boolean commitChange = event.getAction() == MotionEvent.ACTION_UP && isEnabled();
        sendCancelEvent(event);

        if (commitChange) {
            // Velocity is in pixels per second. Example: with a minimum fling of 100 px/s, a
            // release at -300 px/s unchecks whatever the position, while one at 50 px/s falls back
            // to the halfway test.
            velocityTracker.computeCurrentVelocity(1000);
            float xVelocity = velocityTracker.getXVelocity();
            boolean newState;
            if (Math.abs(xVelocity) > minFlingVelocity) {
                newState = xVelocity > 0;
            } else {
                newState = getTargetCheckedState();
            }
            setCheckedAnimated(newState);
        } else {
            setCheckedAnimated(isChecked());
        }
    }

    private void animateThumbTo(boolean checked, int animDuration) {

        // Any running animation is cancelled first, so two animators never write thumbPosition at
        // once.
        if (animator != null) animator.cancel();
        final int targetPosition = checked ?  getThumbScrollRange() : 0;
        // A duration of 0 jumps straight to 0 or the scroll range and redraws.
        if (animDuration != 0) {
            animator = ValueAnimator.ofFloat(thumbPosition, targetPosition);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(animDuration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    thumbPosition = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            thumbPosition = targetPosition;
            invalidate();
        }
    }

    private boolean getTargetCheckedState() {
        // Uses integer halving: with a range of 76, the midpoint is 76 / 2 = 38, so a thumb at
        // 38.0 or more settles checked.
        return thumbPosition >= getThumbScrollRange() / 2;
    }
    public void setCheckedAnimated(boolean checked) {
        super.setChecked(checked);
        // Sets checked through the superclass, skipping this class's override that would jump the
        // thumb, then animates over 200 ms.
        final int duration = 200;
        animateThumbTo(checked, duration);
    }
    private int computeTrackAlpha() {
        // Float ratio of the thumb's travel scaled to 0..255; a thumb at 38 of 76 gives 127.
        return (int) (thumbPosition / getThumbScrollRange() * 255);
    }

    @Override
    public void setChecked(boolean checked) {
        // Used for instant changes, including CompoundButton's own toggle on a tap, so those jump
        // without animation.
        super.setChecked(checked);
        animateThumbTo(checked, 0);
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each layout pass overwrites any in-between position with the end that matches the
        // checked state.
        thumbPosition = isChecked() ? getThumbScrollRange() : 0;

        // The track sits against the right padding and extends trackWidth to the left;
        // getCompoundPaddingRight reserves that space so text does not run under it.
        int switchRight = getWidth() - getPaddingRight();
        int switchLeft = switchRight - trackWidth ;
        int switchTop = 0;
        int switchBottom = 0;
        // Any gravity other than center or bottom takes the top branch. Example for center:
        // padding 0, height 100 and a 60 px track give top (0 + 100 - 0) / 2 - 30 = 20 and bottom
        // 80.
        switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            default:
            case Gravity.TOP:
                switchTop = getPaddingTop();
                switchBottom = switchTop + trackHeight;
                break;

            case Gravity.CENTER_VERTICAL:
                switchTop = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2
                        - trackHeight / 2;
                switchBottom = switchTop + trackHeight;
                break;

            case Gravity.BOTTOM:
                switchBottom = getHeight() - getPaddingBottom();
                switchTop = switchBottom - trackHeight;
                break;
        }

        trackLeft = switchLeft;
        trackTop = switchTop;
        trackBottom = switchBottom;
        trackRight = switchRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int switchLeft = trackLeft;
        final int switchTop = trackTop;
        final int switchRight = trackRight;
        final int switchBottom = trackBottom;

        final int thumbPos = (int) (thumbPosition + 0.5f);

        final int alpha = computeTrackAlpha();

        // At alpha 255 only the overlay is drawn, at 0 only the off track, and in between both,
        // with the overlay faded over the off track.
        if (alpha != 0xFF) {
            trackOffDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
            trackOffDrawable.draw(canvas);
        }

        if (alpha > 0) {
            trackOnDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
            trackOnDrawable.setAlpha(alpha);
            trackOnDrawable.draw(canvas);
        }

        canvas.save();
        currentTrack.getPadding(trackPadding);

        int newLeft = switchLeft + trackPadding.left;
        int newTop = switchTop + trackPadding.top;
        int newRight = switchRight - trackPadding.right;
        int newBottom = switchBottom - trackPadding.bottom;

        // The clip narrows to the track's inner horizontal padding but spans the track's full
        // height.
        canvas.clipRect(newLeft, switchTop, newRight, switchBottom);

        thumbDrawable.getPadding(trackPadding);
        // The thumb's own padding widens its bounds on both sides, and thumbInset shifts it right
        // by the same margin it has from the top. Example: newLeft 110, position 38, inset 7, a 60
        // px thumb and no padding give left 155 and right 215.
        final int thumbLeft = newLeft - trackPadding.left + thumbPos + thumbInset;
        final int thumbRight = newLeft + thumbPos + thumbWidth + trackPadding.right + thumbInset;
        final int thumbTop = switchTop + thumbInset;
        final int thumbBottom = thumbTop + thumbHeight;


        thumbDrawable.setBounds(thumbLeft, thumbTop, thumbRight, thumbBottom);
        thumbDrawable.draw(canvas);
        canvas.translate((thumbLeft + thumbRight) / 2, (newTop + newBottom) / 2);
        canvas.restore();
    }

    @Override
    public int getCompoundPaddingRight() {
        // The track width, plus textSpacing when there is text, is reserved on the right so that
        // TextView lays out its text left of the switch.
        int padding = super.getCompoundPaddingRight() + trackWidth ;

        if (!TextUtils.isEmpty(getText())) {
            padding += textSpacing;
        }
        return padding;
    }
    private int getThumbScrollRange() {
        // Returns 0 before any track is known, as when setChecked runs from the superclass
        // constructor.
        if (currentTrack == null) {
            return 0;
        }
        currentTrack.getPadding(trackPadding);
        // Travel left for the thumb: track width minus thumb width, the track's side padding and
        // an inset on each side. Example: 150 - 60 - 0 - 0 - 2 * 7 = 76.
        return trackWidth- thumbWidth -trackPadding.left - trackPadding.right  - 2 * thumbInset;

    }


    //选中时加入checked状态
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }






    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only the thumb and the current track get the new state; the on overlay is not updated
        // here.
        int[] myDrawableState = getDrawableState();
        if(thumbDrawable != null){
            thumbDrawable.setState(myDrawableState);
        }
        if(currentTrack != null){
            currentTrack.setState(myDrawableState);
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets invalidation requests from the thumb and the current track reach this view.
        return super.verifyDrawable(who) || who == thumbDrawable || who == currentTrack;
    }

}
