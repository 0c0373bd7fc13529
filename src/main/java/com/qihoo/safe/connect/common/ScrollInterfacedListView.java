/*
 * ListView that keeps its own scroll listener installed and forwards each callback to the one a
 * caller sets. It then derives scroll cues for a ScrollDetectListener: reaching the top, moving
 * down past an item, and an approximate pixel offset. A caller's setOnScrollListener only stores
 * their listener, so the internal one stays attached.
 */
package com.qihoo.safe.connect.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 1.Improve ListView and support information for scroll
 2.this view can detect scroll event:reach top,scroll down
 */
public class ScrollInterfacedListView extends ListView {
    private ScrollDetectListener detectListener;

    private AbsListView.OnScrollListener scrollListener;

    public ScrollInterfacedListView(Context context) {
        super(context);
        init(context, null, null);
    }

    public ScrollInterfacedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, null);
    }

    public ScrollInterfacedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, Integer defStyle) {
        installScrollListener();
    }

    private  void installScrollListener(){
        // Registers through super because this class's setOnScrollListener only stores the
        // listener.
        super.setOnScrollListener(new OnScrollListener() {
            // Last scroll state seen; the reach-top and scroll-down cues fire only while it is not
            // idle.
            private int scrollState;
            private int lastFirstVisible;
            private int firstChildTop;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                if(scrollListener != null){
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(scrollListener != null){
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                if(detectListener != null){
                    notifyDetect(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
            private void notifyDetect(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstChild = view.getChildAt(0);
                if(firstChild == null){
                    firstChildTop = 0;
                }else{
                    firstChildTop = firstChild.getTop();
                }

                // Reach top means item 0 is first with its top exactly at 0; scroll down means the
                // first visible index is above 0 and grew since the last callback. An empty list
                // has no child, counts as top 0, and so reports reach top while scrolling.
                if(firstChildTop == 0 && firstVisibleItem == 0 && scrollState != SCROLL_STATE_IDLE){
                    detectListener.onReachTop();
                } else if (firstVisibleItem > 0 && firstVisibleItem > lastFirstVisible && scrollState != SCROLL_STATE_IDLE) {
                    detectListener.onScrollDown();
                }

                lastFirstVisible = firstVisibleItem;

                int offset = 0;
                if(firstChild != null){
                    // The offset assumes every row is as tall as the first visible one. Example:
                    // first visible position 3, row height 100, child top -40 and top padding 0
                    // give 3 * 100 + 40 = 340.
                    offset = view.getFirstVisiblePosition() * firstChild.getHeight() - firstChildTop + getPaddingTop();
                }
                // The offset is reported on every scroll callback, even when neither cue fires.
                detectListener.onOffset(offset);
            }
        });
    }
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }
    public void setOnDetectScrollListener(ScrollDetectListener detectScrollListener){
        detectListener = detectScrollListener;
    }

    public interface ScrollDetectListener {

        public void onReachTop();

        public void onScrollDown();

        public void onOffset(int offset);

    }
}
