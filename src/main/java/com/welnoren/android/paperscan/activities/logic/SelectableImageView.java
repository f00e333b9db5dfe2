/*
 * Draws the thumbnail as usual and, when its selection index is 0 or more, paints a filled circle
 * with the index plus one in white over the top right corner; select stores the index and requests
 * a redraw.
 */
package com.welnoren.android.paperscan.activities.logic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.welnoren.android.paperscan.R;

/**
 * Thumbnail of the documents grid. A selected one shows its selection number (index + 1) in its
 * top right corner; -1 means not selected.
 */
public class SelectableImageView extends ImageView {

    private int selectionIndex = -1;
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SelectableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setColor(ContextCompat.getColor(context, R.color.grid_selection));
        numberPaint.setColor(Color.WHITE);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        // 14 dp in pixels: at density 2 the text is 28 px, and onDraw also uses it as the circle
        // radius.
        numberPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public void select(int index) {
        selectionIndex = index;
        invalidate();
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selectionIndex < 0) return;
        float radius = numberPaint.getTextSize();
        // The centre sits 1.5 radii from the right and top edges, leaving half a radius of margin:
        // width 200 and radius 28 give x = 158, y = 42.
        float x = getWidth() - 1.5f * radius;
        float y = 1.5f * radius;
        canvas.drawCircle(x, y, radius, markPaint);
        // ascent is negative and descent positive, so subtracting their mean lowers the baseline
        // just enough to centre the digits vertically on y.
        canvas.drawText(String.valueOf(selectionIndex + 1), x, y - (numberPaint.ascent() + numberPaint.descent()) / 2, numberPaint);
    }
}
