/*
 * List adapter that forwards count, items, ids, views and enabled state to a wrapped adapter, and
 * adds swipe-to-dismiss touch handling to a list view. setAbsListView must run before
 * sendUndoRequest or getListTouchListener, because it creates the touch listener from the callback
 * and the scroll listener built in the constructor. Undo requests go straight to that touch
 * listener.
 */
package com.welnoren.android.paperscan.swipe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.welnoren.android.paperscan.activities.ActivityPagesList;
import com.welnoren.android.paperscan.dragdrop.DragSortListView;

public class SwipeDismissAdapter extends BaseAdapter {

    protected SwipeDismissListViewTouchListener mSwipeDismissListViewTouchListener;
    protected OnListCallback mOnListCallback;
    protected SwipeOnScrollListener mSwipeOnScrollListener;

    protected BaseAdapter mBaseAdapter;

    public SwipeDismissAdapter(BaseAdapter dismissableAdapter, OnListCallback dismissCallback) {
        mBaseAdapter = dismissableAdapter;
        mOnListCallback = dismissCallback;

        // The constructor creates this scroll listener once, and setAbsListView later hands it to
        // each touch listener it creates.
        mSwipeOnScrollListener = new SwipeOnScrollListener();
    }

    public void setAbsListView(AbsListView listView, boolean swipeLeft) {

        // The list must be a DragSortListView, or this cast throws ClassCastException.
        mSwipeDismissListViewTouchListener = createListViewTouchListener((DragSortListView) listView);
        // Left swipes are disabled before the listener is attached to the list.
        if (!swipeLeft) {
            mSwipeDismissListViewTouchListener.disallowSwipeLeft();
        }
        listView.setOnTouchListener(mSwipeDismissListViewTouchListener);
    }

    private SwipeDismissListViewTouchListener createListViewTouchListener (DragSortListView listView) {
        return new SwipeDismissListViewTouchListener(listView, mOnListCallback, mSwipeOnScrollListener);
    }

    /**
     * Calling this before setAbsListView throws NullPointerException, because the touch listener
     * field is still null.
     */
    public void sendUndoRequest (ActivityPagesList.PendingDismissData pendingDismissData) {
        mSwipeDismissListViewTouchListener.onUndo(pendingDismissData);
    }

    public SwipeDismissListViewTouchListener getListTouchListener () {
        return mSwipeDismissListViewTouchListener;
    }

    /**
     * Each data method delegates to the wrapped adapter, so positions and ids match it exactly.
     */
    @Override
    public int getCount() {
        return mBaseAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mBaseAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mBaseAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mBaseAdapter.getView(position, convertView, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        return mBaseAdapter.isEnabled(position);
    }

    /**
     * This notifies only this adapter's observers, not those of the wrapped adapter.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
