package com.welnoren.android.paperscan.activities.logic;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    //we use this layout type for rendering small previews of pages existing in single document
    //we are intending to animate their layout transitions
    //therefore we are remembering layout indices transition and use it for the translation animation
    private int fromPosition, toPosition;
    /**
     * Truncated copies of the last setX/setY values, used as the base for translation targets.
     */
    private int x, y;
    private boolean toAlpha = false;
    private boolean toClip = false;
    private boolean reverse = false;

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //height is measured with the width spec to keep the layout square
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Sets the positions used for the translation animation.
     *
     * @param from position in original page grid
     * @param to   position in new page grid
     */
    public void setAnimationPositions(int from, int to) {
        fromPosition = from;
        toPosition = to;
    }

    public int getAnimationFromPosition() {
        return fromPosition;
    }

    public void setAnimationFromPosition(int from) {
        fromPosition = from;
    }

    public int getAnimationToPosition() {
        return toPosition;
    }

    public void setAnimationToPosition(int to) {
        toPosition = to;
    }

    public boolean isToClip() {
        return toClip;
    }

    public void setToClip(boolean toClip) {
        this.toClip = toClip;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isToAlpha() {
        return toAlpha;
    }

    public void setToAlpha(boolean toAlpha) {
        this.toAlpha = toAlpha;
    }


    //we remember the x value as base for the translation animation
    @Override
    public void setX(float x) {
        super.setX(x);
        this.x = (int) x;
    }

    //we remember the y value as base for the translation animation
    @Override
    public void setY(float y) {
        super.setY(y);
        this.y = (int) y;
    }


    /*
    modulo on position index is used as tiles are rendered in 2 columns
    thats the reason why we use divide on index to get corresponding row

    position = 0,2,4,6,... will be left column
    position = 1,3,5,7,... will be right column
    dividing by 2 gives the row: 0,0,1,1,2,2,3,3,...
    */

    public Point getDelta(int cellSize) {

        // cellSize is the pixel length of one column or row step. From 1 to 4 with 100 gives dX =
        // (0 - 1) * 100 = -100 and dY = (2 - 0) * 100 = 200.
        int dX, dY;
        //position is the same
        if (fromPosition == toPosition) {
            return new Point(0, 0);
        }

        //counting column offset
        dX = ((toPosition % 2) - (fromPosition % 2)) * cellSize;

        //counting row offset
        dY = (toPosition / 2 - fromPosition / 2) * cellSize;

        return new Point(dX, dY);
    }

    /*
    translates the tile from its current position towards the target position in the grid
     */
    public void animateTranslation(int cellSize) {

        // Targets are absolute translation values built from the stored x and y plus whole steps
        // of cellSize.
        if (fromPosition != toPosition) {
            int dX, dY;
            int fromColumn = fromPosition % 2;
            int toColumn = toPosition % 2;
            if (toPosition > fromPosition) {
                // This is the index distance, not a row count. Starting in the right column with
                // an odd distance crosses one more row: 1 to 4 gives 3 / 2 + 1 = 2 rows.
                int rows = (toPosition - fromPosition);
                int fullRows = rows / 2;
                int rowOffset =
                        (fromColumn != 0
                                && ((toPosition - fromPosition) % 2) > 0) ?
                                fullRows + 1 : fullRows;
                dX = this.x;
                dY = this.y + rowOffset * cellSize;
                if (fromColumn == 0 && toColumn != 0) {
                    dX = this.x + cellSize;
                }
                if (fromColumn != 0 && toColumn == 0) {
                    dX = this.x - cellSize;
                }
                // A move from left to right in the same row (0 to 1) has no vertical part.
                if (rows == 1 && toColumn != 0) {
                    dY = this.y;
                }

                // Reverse works once: the tile jumps to the offset and animates back to its base,
                // then the flag resets so the next call animates forward.
                if(reverse) {
                    reverse = false;
                    setTranslationX(dX);
                    setTranslationY(dY);
                    animate()
                            .setDuration(300)
                            .translationX(this.x)
                            .translationY(this.y);
                } else {
                    animate()
                            .setDuration(300)
                            .translationX(dX)
                            .translationY(dY);
                }
            } else {
                // Mirrors the forward case: starting in the left column with an odd distance
                // crosses one more row, so 4 to 1 gives 2 rows up.
                int rows = (fromPosition - toPosition);
                int fullRows = rows / 2;
                int rowOffset =
                        (fromColumn == 0 &&
                                ((fromPosition - toPosition) % 2) > 0) ?
                                fullRows + 1 : fullRows;
                dX = this.x;
                dY = this.y + rowOffset * cellSize * -1;
                if (fromColumn != 0 && toColumn == 0) {
                    dX = this.x - cellSize;
                }
                if (fromColumn == 0 && toColumn != 0) {
                    dX = this.x + cellSize;
                }
                // A move from right to left in the same row (1 to 0) has no vertical part.
                if (rows == 1 && toColumn == 0) {
                    dY = this.y;
                }


                animate()
                        .setDuration(300)
                        .translationX(dX)
                        .translationY(dY);
            }
        }

    }

    public void animateAlpha() {
        // Fades to fully transparent; nothing here restores alpha.
        animate()
                .setDuration(300)
                .alpha(0);
    }
}
