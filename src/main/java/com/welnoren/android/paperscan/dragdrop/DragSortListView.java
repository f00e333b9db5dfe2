package com.welnoren.android.paperscan.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place: startDrag lifts a row, the row follows the
 * finger in onTouchEvent, and on release the DropListener gets the old and new positions.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private float mX;
    private float mY;
    private boolean mDragging;
    private int mSrcPos;
    private float mDragDeltaY;
    private View mDragView;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener dropListener) {
        mDropListener = dropListener;
    }

    /**
     * Remembers where the finger is, so that a drag started later lifts the row from that point.
     */
    public void saveTouchCoords(MotionEvent ev) {
        mX = ev.getX();
        mY = ev.getY();
    }

    public boolean startDrag(int position, int dragFlags, int deltaX) {
        mDragView = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        if (mDragging || mDragView == null) {
            return false;
        }
        mDragging = true;
        mSrcPos = position;
        mDragDeltaY = mY - mDragView.getTop();
        mDragView.setTranslationX(deltaX);
        mDragView.setAlpha(0.7f);
        return true;
    }

    public boolean isDragging() {
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        saveTouchCoords(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDragView.setTranslationY(mY - mDragDeltaY - mDragView.getTop());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mDragView.setTranslationX(0);
                mDragView.setTranslationY(0);
                mDragView.setAlpha(1);
                mDragView = null;
                int to = dropPosition(ev.getActionMasked() == MotionEvent.ACTION_UP);
                if (mDropListener != null) {
                    mDropListener.drop(mSrcPos, to);
                }
                break;
        }
        return true;
    }

    private int dropPosition(boolean released) {
        int to = pointToPosition((int) mX, (int) mY);
        if (!released) {
            return mSrcPos;
        } else if (to == INVALID_POSITION) {
            // Above the first row or below the last one.
            to = mY < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        return Math.max(0, to - getHeaderViewsCount());
    }
}
