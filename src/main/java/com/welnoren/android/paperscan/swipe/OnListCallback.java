/*
 * Callback contract for a swipeable page list: it reports a page dismissal or unclip, delete
 * confirmation, undo completion, taps, long presses and scroll-state changes.
 */
package com.welnoren.android.paperscan.swipe;

import android.view.View;

public interface OnListCallback {
    void onDismiss(int pageIndex, int originalHeight, boolean dismissedToRight);
    void onUnclip(int pageIndex);
    void onDeleteConfirmation();
    void onUndoCompleted();
    void onItemSelection(View view, int position);
    void onItemLongClick(View view, int position, boolean isSelected);
    void onListScrollingStateChanged(int scrollState);
}
