/*
 * Image view that shows a page-action icon, choosing one of four drawables from the action type
 * (delete or unclip) and whether the action is active. Each constructor draws the icon once, and
 * each setter reloads it only when its value changes, so the icon tracks the current type and
 * flag.
 */
package com.welnoren.android.paperscan.swipe;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.welnoren.android.paperscan.R;

public class PageActionDisplay extends AppCompatImageView {

    public enum PageActionType {
        DELETE, UNCLIP
    }

    /**
     * The defaults give an inactive delete icon, which is what every constructor draws first.
     */
    private PageActionType pageActionType = PageActionType.DELETE;
    private boolean isActive = false;

    public PageActionDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        displayPageAction();
    }

    public PageActionDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayPageAction();
    }

    public PageActionDisplay(Context context) {
        super(context);
        displayPageAction();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        // Skipping an equal value avoids reloading the same drawable on repeated calls.
        if (isActive != this.isActive) {
            this.isActive = isActive;
            displayPageAction();
        }
    }

    public void setPageActionType (PageActionType pageActionType) {
        if (pageActionType != this.pageActionType) {
            this.pageActionType = pageActionType;
            displayPageAction();
        }
    }

    public PageActionType pageActionType() {
        return this.pageActionType;
    }

    /**
     * The type picks the icon pair and the flag picks within it: for example, UNCLIP with isActive
     * true gives ic_action_unclip_active.
     */
    private int iconResourceId() {
        switch (pageActionType) {
            case DELETE:
                return isActive ? R.drawable.ic_action_delete_active : R.drawable.ic_action_delete_unactive;
            case UNCLIP:
                return isActive ? R.drawable.ic_action_unclip_active : R.drawable.ic_action_unclip_unactive;
        }
        return 0;
    }

    private void displayPageAction() {
        this.setImageDrawable(ContextCompat.getDrawable(getContext(), iconResourceId()));
    }
}
