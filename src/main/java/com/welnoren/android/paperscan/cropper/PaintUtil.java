/*
 * Creates anti-aliased stroke paints in two crop colours, a default and a focused one, both
 * through newPaint.
 */
package com.welnoren.android.paperscan.cropper;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.welnoren.android.paperscan.R;

/**
 * Paints of the crop overlay: the outline and handles, and the pressed handle and magnifier.
 */
public class PaintUtil {

    public static Paint newDefaultPaint(Context context, float thicknessDp) {
        return newPaint(context, thicknessDp, R.color.crop_line);
    }

    public static Paint newFocusedPaint(Context context, float thicknessDp) {
        return newPaint(context, thicknessDp, R.color.crop_line_focused);
    }

    private static Paint newPaint(Context context, float thicknessDp, int colorId) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ContextCompat.getColor(context, colorId));
        // The thickness is given in dp and converted to pixels with the display density: 2 dp at
        // density 3 gives a 6 px stroke.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thicknessDp,
                context.getResources().getDisplayMetrics()));
        return paint;
    }
}
