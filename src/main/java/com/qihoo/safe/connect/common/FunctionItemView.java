/*
 * Grid tile for one device function that shows an icon, a title, a count badge, a pending dot and
 * a loading spinner, all driven by a DeviceController. The constructors inflate the layout and
 * attach a touch listener that overlays a grey frame while pressed and reports a release inside
 * the tile to an ItemClickListener. bindFunction then sets the fixed look from the controller's
 * task. refresh re-reads the controller's state, count and auto-scan flag, and can be called again
 * later to update the tile.
 */
package com.qihoo.safe.connect.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.text.TextIconDrawable;
import com.qihoo.safe.connect.controller.DeviceController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.task.BaseTaskFunc;
import com.qihoo.safe.connect.util.IconFont;
import com.qihoo.safe.connect.util.ViewAnimations;
import com.qihoo.safe.connect.util.UiUtils;

public class FunctionItemView extends RelativeLayout
{
    private DeviceInfo.Product itemInfo;

    private DeviceController function;

    private ImageView iconView;
    private TextView titleView;
    private View dotView;
    private TextView countView;
    private ImageView progressView;
    private ItemClickListener itemClickListener;
    private Context context;

    /**
     * Points at this view; the overlay is added to it on press and removed on release or cancel.
     */
    private RelativeLayout container;
    /**
     * Built in the four-argument constructor after delegation; the touch listener reads it only
     * when a touch arrives.
     */
    private FrameLayout highlightFrame;

    public void setOnItemClickListener(ItemClickListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }


    public FunctionItemView(Context context, DeviceInfo.Product itemInfo, DeviceController
             function)
    {
        // Delegation runs inflation, listener setup and bindFunction first; the overlay frame is
        // created afterwards.
        this(context, null, 0,  itemInfo, function);

        highlightFrame = new FrameLayout(context);
        highlightFrame.setBackgroundResource(R.drawable.radius_rectangle_click_gray);
        highlightFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public FunctionItemView(Context context, AttributeSet attrs, int defStyleAttr,
            DeviceInfo.Product itemInfo, DeviceController function)
    {
        super(context, attrs, defStyleAttr);

        // With no controller the view stays empty: no layout, no listener and no binding.
        if (function == null)
        {
            return;
        }

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.grid_item_function, this);

        container = this;
        this.context = context;

        iconView = (ImageView) findViewById(R.id.function_icon);
        titleView = (TextView) findViewById(R.id.function_text);
        dotView = findViewById(R.id.function_dot);
        progressView = (ImageView)findViewById(R.id.function_progress);
        countView = (TextView) findViewById(R.id.function_notify_count);

        this.itemInfo = itemInfo;
        this.function = function;

        setOnTouchListener(new OnTouchListener()
            {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    boolean eventConsumed = true;
                    switch (motionEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // The overlay is sized to the tile's current size on each press, so it
                            // covers the tile even after a resize.
                            ViewGroup.LayoutParams params = highlightFrame.getLayoutParams();
                            params.height = container.getHeight();
                            params.width = container.getWidth();
                            highlightFrame.setLayoutParams(params);
                            container.addView(highlightFrame);
                            break;

                        case MotionEvent.ACTION_UP:
                            // A release outside the tile only removes the overlay, without a
                            // click.
                            if (itemClickListener != null && UiUtils.isInside(view, motionEvent))
                            {
                                itemClickListener.onItemClick(view, FunctionItemView.this.function);
                            }
                            //fall through
                        case MotionEvent.ACTION_CANCEL:
                            container.removeView(highlightFrame);
                            break;
                        default:
                            eventConsumed = false;
                            break;
                    }
                    return eventConsumed;
                }
            });

        bindFunction();
    }

    /**
     * Badge rule: 0 hides the badge, 1 to 99 show the number, and anything above 99 shows 99+; for
     * example 150 shows 99+ and 7 shows 7.
     */
    @SuppressLint("SetTextI18n")
    private void setCount(int count)
    {
        if (count == 0)
        {
            countView.setVisibility(View.GONE);
        }
        else
        {
            countView.setVisibility(View.VISIBLE);
            if (count > 99)
            {
                countView.setText("99+");
            }
            else
            {
                countView.setText(String.valueOf(count));
            }
        }
    }

    /**
     * The full-check category gets swapped background and title colours and its own spinner image;
     * other categories get the default background and a count. In both branches a non-zero type
     * code is used as an image resource, otherwise a non-zero title resource becomes a font icon,
     * otherwise the inflated icon stays. Ending with refresh shows the current state at once.
     */
    private void bindFunction()
    {
        BaseTaskFunc deviceStore = function.getDeviceStore();

        switch (deviceStore.getCategory())
        {
            case PCSAFE_FULL_CHECK:
                setBackgroundColor(ContextCompat.getColor(context, R.color.colorIconMoreFunction));
                titleView.setTextColor(ContextCompat.getColor(context, R.color.colorIconDefault));
                progressView.setImageResource(R.drawable.com_process_m);
                if (deviceStore.getTypeCode() != 0)
                {
                    iconView.setImageResource(deviceStore.getTypeCode());
                }
                else if (deviceStore.getTitleRes() != 0)
                {
                    TextIconDrawable icon = IconFont.createIcon(context, deviceStore.getTitleRes(),
                            context.getResources().getDimensionPixelOffset(R.dimen.dashboard_more_functions_icon_size),
                            ContextCompat.getColor(context, R.color.colorIconDefault));
                    iconView.setImageDrawable(icon);
                }
                if (deviceStore.getButtonTextRes() != 0)
                {
                    titleView.setText(deviceStore.getButtonTextRes());
                }
                break;
            default:
                setBackgroundColor(ContextCompat.getColor(context, R.color.colorIconDefault));
                setCount(function.getProgress());
                if (deviceStore.getTypeCode() != 0)
                {
                    iconView.setImageResource(deviceStore.getTypeCode());
                }
                else if (deviceStore.getTitleRes() != 0)
                {
                    TextIconDrawable icon = IconFont.createIcon(context, deviceStore.getTitleRes(),
                            context.getResources().getDimensionPixelOffset(R.dimen.dashboard_more_functions_icon_size),
                            ContextCompat.getColor(context, R.color.colorIconMoreFunction));
                    iconView.setImageDrawable(icon);
                }
                if (deviceStore.getButtonTextRes() != 0)
                {
                    titleView.setText(deviceStore.getButtonTextRes());
                }
                break;
        }
        refresh();
    }

    /**
     * Auto-scan overrides state: the tile dims to half opacity with no dot and no spinner.
     * Otherwise NORMAL shows neither, SCANNING runs the spinner, PENDING shows the dot, and any
     * other state leaves both as they were.
     */
    public void refresh()
    {
        DeviceController.ControllerState state = function.getState();
        setCount(function.getProgress());

        if (function.isAutoScan())
        {
            setAlpha(0.5f);
            dotView.setVisibility(View.GONE);
            ViewAnimations.stopLoading(progressView);
        }
        else
        {
            setAlpha(1.0f);

            switch (state)
            {
                case NORMAL:
                    dotView.setVisibility(View.GONE);
                    ViewAnimations.stopLoading(progressView);
                    break;
                case SCANNING:
                    dotView.setVisibility(View.GONE);
                    ViewAnimations.startLoading(context, progressView);
                    break;
                case PENDING:
                    dotView.setVisibility(View.VISIBLE);
                    ViewAnimations.stopLoading(progressView);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the tapped view and this tile's controller after a release inside the tile.
     */
    public interface ItemClickListener
    {
        void onItemClick(View v, DeviceController function);
    }
}
