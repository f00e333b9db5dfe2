package com.welnoren.android.paperscan.swipe;

import android.widget.AbsListView;

/**
 * Pauses swiping while the list scrolls under the finger and hands every scroll state to the touch
 * listener.
 */
public class SwipeOnScrollListener implements AbsListView.OnScrollListener {

    private SwipeDismissListViewTouchListener mTouchListener;

    public void setTouchListener(SwipeDismissListViewTouchListener touchListener) {
        mTouchListener = touchListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mTouchListener != null) {
            mTouchListener.setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            mTouchListener.onScrollStateChanged(scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
