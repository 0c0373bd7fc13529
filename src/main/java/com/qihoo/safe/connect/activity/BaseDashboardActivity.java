/*
 * Builds a dashboard screen that subclasses fill with one main function and a list of extra
 * functions. Subclasses call createBuilder(), then setFunctions, setItemClickListener and
 * optionally setContentView, then build(), which binds the button bar, the optional second button
 * and a hidden grid of extra functions. Touches on the buttons go through onTouch, which dims the
 * view while pressed and passes a release inside it to onClick, which dispatches by view id. The
 * grid slides up and down under a dim overlay, guarded by the shared canAnimate flag. A
 * connection-error banner follows AppState.initialized, and a pull-to-refresh sets a flag that
 * subclasses clear with finishManualRefresh.
 */
package com.qihoo.safe.connect.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gordonwong.materialsheetfab.DimOverlayFrameLayout;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.common.FunctionItemView;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.DeviceController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.task.BaseControlFunc;
import com.qihoo.safe.connect.task.BaseTaskFunc;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;
import com.qihoo.safe.connect.util.ViewAnimations;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression is for activities absent from the manifest; the class is used only through
 * subclasses.
 */
@SuppressLint("Registered")
public class BaseDashboardActivity extends Activity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {

    /**
     * Used only by animateConnectionError, so the banner slides in or out over 600 ms.
     */
    private final int slideDuration = 600;
    protected final int fadeDuration = 200;

    private Context context;
    private FunctionItemView.ItemClickListener itemClickListener;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout mainButton;
    private View checkupDot;
    private ImageView checkupProgress;
    private RelativeLayout connectionErrorLayout;

    private GridView moreFunctionsGrid;
    private RelativeLayout functionsLayout;
    private DimOverlayFrameLayout dimOverlay;
    private RelativeLayout rootLayout;

    /**
     * False while a grid slide runs; showMoreFunctions and hideMoreFunctions do nothing while it
     * is false, so a toggle arriving during the 200 ms slide is dropped.
     */
    private boolean canAnimate = true;
    /**
     * Set by onRefresh when the user pulls down; cleared only by finishManualRefresh.
     */
    private boolean manualRefreshing;
    /**
     * Starts true; setSimpleMode keeps every affected controller's auto-scan equal to the inverse
     * of this flag.
     */
    private boolean simpleMode = true;
    private FunctionAdapter functionAdapter;

    protected boolean isSimpleMode() {
        return simpleMode;
    }

    protected boolean isManualRefreshing() {
        return manualRefreshing;
    }

    /**
     * Assigned only through Builder.setFunctions; functionItems stays null if a null list is
     * passed.
     */
    protected DeviceController mainFunction;
    protected List<DeviceController> functionItems;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView or Android throws; setFeatureInt
        // runs after it to install the custom title bar layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_base_dashboard);
        getWindow().setFeatureInt(
                Window.FEATURE_CUSTOM_TITLE,
                R.layout.activity_title_bar
        );

        context = this;
        // Only views usable straight after inflation are bound here; the button bar and grid are
        // bound later, in Builder.build.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground re-syncs the error banner with AppState without animation.
        animateConnectionError(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false here and in onPrepareOptionsMenu keeps the system menu from appearing,
        // so a menu request only toggles the extra-functions grid.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // An INVISIBLE grid is opened, anything else is closed; both paths animate and both are
        // skipped while canAnimate is false.
        if (moreFunctionsGrid.getVisibility() == View.INVISIBLE) {
            showMoreFunctions(true);
        } else {
            hideMoreFunctions(true);
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindMainViews(final View contentView) {
        rootLayout = (RelativeLayout) findViewById(R.id.base_dashboard_root_layout);
        moreFunctionsGrid = (GridView) findViewById(R.id.base_dashboard_more_functions_content);
        // Captured once, before the listener exists, so every layout pass adds to the original
        // padding instead of stacking on the previous result.
        final int basePaddingBottom = contentView != null ? contentView.getPaddingBottom() : 0;
        // The grid's height is known only after measurement, so the root layout's margin is
        // adjusted from a listener that fires on every layout pass.
        moreFunctionsGrid.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        FrameLayout.LayoutParams layoutParams =
                                (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
                        // A bottom margin of minus the grid height pushes the grid below the
                        // screen edge, e.g. a 300 px grid gives -300. The comparison skips repeat
                        // updates, since setLayoutParams requests another layout pass that would
                        // fire this listener again.
                        if (layoutParams.bottomMargin != moreFunctionsGrid.getHeight() * -1) {
                            layoutParams.setMargins(
                                    layoutParams.leftMargin,
                                    layoutParams.topMargin,
                                    layoutParams.rightMargin,
                                    moreFunctionsGrid.getHeight() * -1);

                            rootLayout.setLayoutParams(layoutParams);

                            // The padding is set to the original bottom padding plus the extra
                            // space each time the margin changes. For example, a 300 px grid plus a 56 px function
                            // button adds 356 px, so the content can scroll clear of the button
                            // bar and the hidden grid.
                            if (contentView != null) {
                                contentView.setPadding(
                                        contentView.getPaddingLeft(),
                                        contentView.getPaddingTop(),
                                        contentView.getPaddingRight(),
                                        basePaddingBottom + moreFunctionsGrid.getHeight()
                                                + getResources().getDimensionPixelSize(R.dimen.dashboard_function_btn_height));
                            }
                        }
                    }
                }
        );

        mainButton = (RelativeLayout) findViewById(R.id.base_dashboard_main_btn);
        // The main button gets the shared press-dimming and click dispatch from this activity's
        // onTouch.
        mainButton.setOnTouchListener(this);
        checkupDot = findViewById(R.id.base_dashboard_checkup_btn_dot);
        checkupProgress = (ImageView) findViewById(R.id.base_dashboard_checkup_btn_progress);
        dimOverlay = (DimOverlayFrameLayout) findViewById(R.id.base_dashboard_dim_overlay);
        // Returning true for every event makes the visible overlay swallow touches meant for the
        // content below; lifting a finger anywhere on it closes the grid.
        dimOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        hideMoreFunctions(true);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Safe to call before build; it does nothing if the button or its text view has not been
     * bound.
     */
    private void setMainButtonText(int stringResId) {
        if (mainButton != null) {
            TextView text = (TextView) mainButton.findViewById(R.id.base_dashboard_checkup_btn_text);
            if (text != null) {
                text.setText(stringResId);
            }
        }
    }

    /**
     * The builder keeps the activity and writes its fields directly, so its calls configure this
     * instance.
     */
    protected Builder createBuilder() {
        return new Builder(this);
    }


    /**
     * A TranslateAnimation moves only the drawing, so once the slide ends the same offset is
     * applied as a real bottom margin and the animation is cleared. For a 300 px grid, the panel
     * slides up 300 px and then gets a 300 px bottom margin. The grid becomes visible at once,
     * before the slide finishes.
     */
    private void showMoreFunctions(boolean animate) {
        if (canAnimate) {
            if (animate) {
                Animation slideUpAnimation = new TranslateAnimation(0, 0, 0, -moreFunctionsGrid.getHeight());
                slideUpAnimation.setDuration(200);
                slideUpAnimation.setFillEnabled(true);
                slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        canAnimate = false;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        canAnimate = true;
                        RelativeLayout.LayoutParams layoutParams =
                                (RelativeLayout.LayoutParams) functionsLayout.getLayoutParams();
                        layoutParams.setMargins(0, 0, 0, moreFunctionsGrid.getHeight());
                        functionsLayout.setLayoutParams(layoutParams);
                        functionsLayout.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                Animator fadeInAnim = ViewAnimations.fadeIn(
                        dimOverlay,
                        200
                );
                functionsLayout.startAnimation(slideUpAnimation);
                fadeInAnim.start();
            } else {
                // The non-animated path sets the final margin and shows the overlay without a
                // fade, leaving canAnimate true.
                canAnimate = true;
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) functionsLayout.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, moreFunctionsGrid.getHeight());
                functionsLayout.setLayoutParams(layoutParams);
                dimOverlay.setVisibility(View.VISIBLE);
            }
            moreFunctionsGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses showMoreFunctions. When animated, the grid stays visible while the panel slides
     * down and turns INVISIBLE only at the end, when the margin goes back to 0.
     */
    private void hideMoreFunctions(boolean animate) {
        if (canAnimate) {
            if (animate) {
                Animation slideDownAnimation =
                        new TranslateAnimation(0, 0, 0, moreFunctionsGrid.getHeight());
                slideDownAnimation.setDuration(200);
                slideDownAnimation.setFillEnabled(true);
                slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        canAnimate = false;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        moreFunctionsGrid.setVisibility(View.INVISIBLE);
                        RelativeLayout.LayoutParams layoutParams =
                                (RelativeLayout.LayoutParams) functionsLayout.getLayoutParams();
                        layoutParams.setMargins(0, 0, 0, 0);
                        functionsLayout.setLayoutParams(layoutParams);
                        // canAnimate is restored only after the margin reset, so no new toggle can
                        // start against a half-updated layout.
                        canAnimate = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                Animator fadeOutAnim = ViewAnimations.fadeOut(dimOverlay, 200);
                functionsLayout.startAnimation(slideDownAnimation);
                fadeOutAnim.start();
            } else {
                moreFunctionsGrid.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) functionsLayout.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                functionsLayout.setLayoutParams(layoutParams);
                canAnimate = true;
                dimOverlay.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void initViews() {
        functionsLayout = (RelativeLayout) findViewById(R.id.base_dashboard_functions_layout);

        connectionErrorLayout = (RelativeLayout) findViewById(R.id.base_dashboard_connection_error_layout);
        ((ImageView) connectionErrorLayout.findViewById(R.id.base_dashboard_connection_error_close_btn)).setOnTouchListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.base_dashboard_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.title_bar_color),
                ContextCompat.getColor(this, R.color.title_bar_color),
                ContextCompat.getColor(this, R.color.title_bar_color));

        LinearLayout warningLayout = (LinearLayout) findViewById(R.id.base_dashboard_demo_warning_layout);
        // The warning is visible only in demo mode, but its touch listener is attached in every
        // mode.
        if (AppState.getInstance().mainController.isDemoMode()) {
            warningLayout.setVisibility(View.VISIBLE);
        }
        warningLayout.setOnTouchListener(this);
    }

    protected ViewGroup getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    protected void animateConnectionError(boolean animated) {
        // The banner's slide distance is 80 dp, converted to pixels for the current screen.
        int distance = UiUtils.dp2px(context, 80);
        //show error
        if (AppState.getInstance().initialized) {
            if (animated) {
                Animation hideAnimation = new TranslateAnimation(0, 0, 0, distance * -1);
                hideAnimation.setDuration(slideDuration);
                connectionErrorLayout.startAnimation(hideAnimation);
            }
            connectionErrorLayout.setVisibility(View.GONE);
        } else {
            if (animated) {
                Animation showAnimation = new TranslateAnimation(0, 0, distance * -1, 0);
                showAnimation.setDuration(slideDuration);
                connectionErrorLayout.startAnimation(showAnimation);
            }
            connectionErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true on ACTION_DOWN keeps the later events of the gesture coming to this
        // listener. A release counts as a click only when UiUtils.isInside accepts the point, and
        // both release and cancel restore full opacity. Other actions, such as moves, return
        // false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.6f);
                return true;
            case MotionEvent.ACTION_UP:
                if (UiUtils.isInside(v, event)) {
                    onClick(v);
                }
                v.setAlpha(1);
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1);
                return true;
            default:
                return false;
        }
    }

    /**
     * Reached from onTouch for the close button, the demo warning, the second button and the main
     * button, matched by view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_dashboard_connection_error_close_btn:
                connectionErrorLayout.setVisibility(View.GONE);
                break;
            case R.id.base_dashboard_demo_warning_layout:
                // The callback's onStart posts a progress-dialog message when a UI handler exists;
                // onResult does nothing. finish() then runs right after the call, without waiting
                // for the result.
                AppState.getInstance().mainController.reauthenticate(BaseDashboardActivity.this,
                        new ResponseCallback() {
                            @Override
                            public void onStart() {
                                if (AppState.getInstance().uiHandler != null) {
                                    Message msg = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.START_PROGRESS_MSG);
                                    AppState.getInstance().uiHandler.sendMessage(msg);
                                }
                            }

                            @Override
                            public void onResult(ResponseCallback.Result result) {

                            }
                        });
                finish();
                break;
            case R.id.base_dashboard_second_btn:
                if (functionItems.size() > 0) {
                    // The second button is shown only when exactly one function exists, so index 0
                    // is that function.
                    itemClickListener.onItemClick(v, functionItems.get(0));
                }
                break;
            case R.id.base_dashboard_main_btn:
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, mainFunction);
                }
                break;
        }
    }


    /**
     * Does nothing unless a pull started the refresh; it then stops the spinner if it is still
     * showing. The log records the flag before it is cleared.
     */
    protected void finishManualRefresh() {
        Logger.i("Connect.BaseDashboardActivity", "finishManualRefresh: " + manualRefreshing);
        if (manualRefreshing) {
            manualRefreshing = false;
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onRefresh() {
        Logger.i("Connect.BaseDashboardActivity", "onRefresh");
        this.manualRefreshing = true;
    }


    /**
     * Runs only while the panel is not already INVISIBLE. In both paths the grid is also collapsed
     * without animation, a step skipped if a grid slide is running.
     */
    protected void hideFunctionsPanel(boolean animated) {
        if (functionsLayout.getVisibility() != View.INVISIBLE) {
            if (animated) {
                Animator slideFromTop = ViewAnimations.slideInFromBottom(
                        functionsLayout,
                        200
                );
                slideFromTop.start();
            } else {
                functionsLayout.setVisibility(View.INVISIBLE);
            }
            hideMoreFunctions(false);
        }
    }

    /**
     * Runs only while the panel is not already VISIBLE; the animated path hands the panel to
     * ViewAnimations.
     */
    protected void showFunctionsPanel(boolean animated) {
        if (functionsLayout.getVisibility() != View.VISIBLE) {
            if (animated) {
                Animator slideFromBottom = ViewAnimations.slideInFromTop(
                        functionsLayout,
                        200
                );
                slideFromBottom.start();
            } else {
                functionsLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing until build has bound the views and setFunctions has set mainFunction.
     * Auto-scan uses the disabled colour with no dot or spinner. Otherwise NORMAL shows neither,
     * SCANNING shows the spinner and PENDING shows the dot.
     */
    public void refreshMainButton() {
        if (mainFunction != null && checkupDot != null && checkupProgress != null) {
            if (mainFunction.isAutoScan()) {
                mainButton.setBackgroundColor(getResources().getColor(R.color.colorIconFunctionDisable));
                checkupDot.setVisibility(View.GONE);
                ViewAnimations.stopLoading(checkupProgress);
            } else {
                mainButton.setBackgroundColor(getResources().getColor(R.color.colorIconFunction));
                switch (mainFunction.getState()) {
                    case NORMAL:
                        checkupDot.setVisibility(View.GONE);
                        ViewAnimations.stopLoading(checkupProgress);
                        break;
                    case SCANNING:
                        checkupDot.setVisibility(View.GONE);
                        ViewAnimations.startLoading(context, checkupProgress);
                        break;
                    case PENDING:
                        checkupDot.setVisibility(View.VISIBLE);
                        ViewAnimations.stopLoading(checkupProgress);
                        break;
                }
            }
        }
    }

    /**
     * Needs setFunctions to have run first. Auto-scan is set on the main function and only on
     * items whose store is a BaseControlFunc; other items keep their setting. The button and grid
     * are then redrawn.
     */
    protected void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
        this.mainFunction.setAutoScan(!simpleMode);
        for (DeviceController f : functionItems) {
            if (f.getDeviceStore() instanceof BaseControlFunc) {
                f.setAutoScan(!simpleMode);
            }
        }
        refreshMainButton();
        if (functionAdapter != null) {
            functionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when fewer than two functions exist, since only then is no adapter created.
     */
    protected void notifyAdapterChanged() {
        if (functionAdapter != null) {
            functionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * setFunctions must come before build, which reads mainFunction and functionItems;
     * setContentView is optional, and a null content view skips the padding step.
     */
    static protected class Builder {
        BaseDashboardActivity activity;
        View contentView;

        private Builder(BaseDashboardActivity activity) {

            this.activity = activity;
        }

        protected Builder setItemClickListener(FunctionItemView.ItemClickListener itemClickListener) {
            activity.itemClickListener = itemClickListener;
            return this;
        }

        protected Builder setFunctions(BaseTaskFunc mainFunction,
                                       List<BaseTaskFunc> functionItems) {
            // Each task function is wrapped in its own DeviceController, so state such as progress
            // and auto-scan is kept on the wrapper.
            activity.mainFunction = new DeviceController(mainFunction);
            activity.functionItems = toFunctionList(functionItems);
            return this;
        }

        protected Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        /**
         * Binds the main views first, then picks the layout by item count. More than one item
         * fills the grid and hides the second button, e.g. three items give three grid cells.
         * Exactly one item shows it as the second button. None hides the second button and
         * divider.
         */
        protected Builder build() {
            activity.bindMainViews(contentView);
            TextView buttonSecond = (TextView) activity.findViewById(R.id.base_dashboard_second_btn);
            View divideLine = activity.findViewById(R.id.base_dashboard_button_divide_line);

            activity.setMainButtonText(activity.mainFunction.getDeviceStore().getButtonTextRes());

            //当页面所有功能全部显示在二级按钮以上
            if (activity.functionItems.size() > 1) {
                activity.functionAdapter = new FunctionAdapter(activity, activity.functionItems);
                activity.moreFunctionsGrid.setAdapter(activity.functionAdapter);
                buttonSecond.setVisibility(View.GONE);
                divideLine.setVisibility(View.GONE);
            } else if (activity.functionItems.size() == 1) {
                buttonSecond.setVisibility(View.VISIBLE);
                buttonSecond.setOnTouchListener(activity);
                divideLine.setVisibility(View.VISIBLE);
                buttonSecond.setText(activity.functionItems.get(0).getDeviceStore().getButtonTextRes());
            } else {
                buttonSecond.setVisibility(View.GONE);
                divideLine.setVisibility(View.GONE);
            }
            return this;
        }

        /**
         * The main function is checked first; if its category matches, the items are not checked
         * even when they share that category. Otherwise every item with a matching category gets
         * the progress.
         */
        public void setFunctionStatus(ActionController.ActionType actionType, int progress) {
            if (activity.mainFunction.getDeviceStore().getCategory() == actionType) {
                activity.mainFunction.setProgress(progress);
            } else {
                for (DeviceController f : activity.functionItems) {
                    if (f.getDeviceStore().getCategory() == actionType) {
                        f.setProgress(progress);
                    }
                }
            }
        }

        /**
         * Returns null for a null input, which leaves functionItems null.
         */
        private List<DeviceController> toFunctionList(List<BaseTaskFunc> taskFuncs) {
            List<DeviceController> functions = null;
            if (taskFuncs != null) {
                functions = new ArrayList<DeviceController>();
                for (int i = 0; i < taskFuncs.size(); i++) {
                    functions.add(new DeviceController(taskFuncs.get(i)));
                }
            }

            return functions;
        }

    }

    /**
     * Supplies the grid cells for the extra functions.
     */
    static private class FunctionAdapter extends ArrayAdapter<DeviceController> {

        private BaseDashboardActivity activity;

        public FunctionAdapter(BaseDashboardActivity activity, List<DeviceController> items) {
            // The resource id -1 is never used, because getView builds each cell itself instead of
            // inflating a layout.
            super(activity.getBaseContext(), -1, items);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new FunctionItemView is built for each call; it gets the activity's click listener
            // only if one was set before the grid is drawn.
            DeviceController data = getItem(position);
            FunctionItemView view = new FunctionItemView(
                    activity.getBaseContext(),
                    DeviceInfo.Product.PRODUCT_PCSAFE,
                    data);
            if (activity.itemClickListener != null) {
                view.setOnItemClickListener(activity.itemClickListener);
            }
            return view;
        }
    }
}
