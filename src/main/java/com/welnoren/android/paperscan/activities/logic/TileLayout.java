/*
 * Fills its background with a bitmap resource tiled in two columns that span the screen width.
 * Each constructor runs prepareBitmap, which decodes the resource and reads the display size. It
 * subtracts the action bar height from the screen height and scales the tile to a square half the
 * screen width wide. onDraw then stacks rows of tiles from the top and records the canvas's
 * maximum bitmap size for the two getters, which return zero until the first draw.
 */
package com.welnoren.android.paperscan.activities.logic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.welnoren.android.paperscan.R;

@SuppressWarnings("unused")
public class TileLayout extends FrameLayout {

    private Bitmap tile;
    private int screenWidth;
    private int screenHeight;
    private int maximumBitmapHeight;
    private int maximumBitmapWidth;


    public TileLayout(Context context) {
        super(context);
        prepareBitmap();
    }

    public TileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepareBitmap();
    }

    @SuppressWarnings("SameParameterValue")
    public TileLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepareBitmap();
    }


    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
    }

    private void prepareBitmap() {
        tile = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.tile);
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        // This falls back to 0 when the theme does not define an action bar size.
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        screenHeight -= actionBarSize;
        tile = Bitmap.createScaledBitmap(tile, screenWidth/2, screenWidth/2, false);
        // A FrameLayout skips onDraw by default, so without this call the tiles would never be
        // painted.
        setWillNotDraw(false);

    }

    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		maximumBitmapHeight = canvas.getMaximumBitmapHeight();
		maximumBitmapWidth = canvas.getMaximumBitmapWidth();
		float bitmapWidth = tile.getWidth();
		float bitmapHeight = tile.getHeight();
        // Example: a height of 1800 with 540 pixel tiles gives 3 + 1 = 4 rows, so the last row
        // overhangs the bottom instead of leaving a gap.
        int rowCount = (int)(screenHeight / bitmapHeight) + 1;
        float drawHeight = 0;
        for (int i = 0; i < rowCount; i++) {
            canvas.drawBitmap(tile, 0, drawHeight, null);
            // With an odd screen width such as 1081, the tiles are 540 pixels wide and one pixel
            // column at the right stays uncovered.
            canvas.drawBitmap(tile, bitmapWidth, drawHeight, null);
            drawHeight += bitmapHeight;
        }
	}

	public int getMaximumBitmapWidth(){
		return maximumBitmapWidth;
	}
	
	public int getMaximumBitmapHeight(){
		return maximumBitmapHeight;
	}


}
