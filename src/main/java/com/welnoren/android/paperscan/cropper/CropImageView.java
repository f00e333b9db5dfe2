/*
 * Shows a bitmap in an inflated ImageView with a CropOverlayView stacked above it, and passes
 * corner coordinates to and from that overlay. setImageBitmap must come first, since onMeasure and
 * onSizeChanged do their bitmap work only once mBitmap is set. onMeasure sizes the view from the
 * drawable through CommonUtil.getMaxSize and caches the result in finalSize. onSizeChanged then
 * hands the overlay a scaled copy of the bitmap along with the view's bounds. Reading the
 * coordinates disables the overlay, which isOverlayEnabled then reports.
 */
package com.welnoren.android.paperscan.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.utils.CommonUtil;

public class CropImageView extends FrameLayout
{
    private static final String TAG = "CropImageView";
    /**
     * Holds width then height from CommonUtil.getMaxSize. It is set on the first measure with a
     * bitmap and never cleared, so later bitmaps reuse it.
     */
    private int[] finalSize;

    private Bitmap mBitmap;
    private CropOverlayView mCropOverlayView;
    private ImageView mImageView;
    
    public CropImageView(final Context context) {
        super(context);
        this.init(context);
    }
    
    public CropImageView(final Context context, final AttributeSet set) {
        super(context, set);
        this.init(context);
    }
    
    private void init(final Context context) {
        final View inflate = LayoutInflater.from(context).inflate(R.layout.crop_image_view, this, true);
        this.mImageView = inflate.findViewById(R.id.imageView_image);
        this.mCropOverlayView = inflate.findViewById(R.id.cropOverlayView);
    }
    
    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        if (this.mBitmap != null) {
            Rect bitmapRect;
            Bitmap scaledBitmap;
            bitmapRect = new Rect(0, 0, width, height);
            // The copy is twice the view size while the rect is the view size: a 500x700 view
            // yields a 1000x1400 bitmap with rect (0, 0, 500, 700).
            scaledBitmap = Bitmap.createScaledBitmap(mBitmap, width*2, height*2, true);
            mCropOverlayView.setBitmapRect(scaledBitmap, bitmapRect);
        }
    }
    
    public ImageView getImageView() {
        return this.mImageView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if(this.mBitmap!=null) {
            // The parent measures the children first; the size set below then replaces the one it
            // recorded.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if(this.finalSize == null) {
                this.finalSize = CommonUtil.getMaxSize(this.mImageView.getDrawable(), measuredWidth, measuredHeight);
            }

            if(this.finalSize != null) {
                Log.d(TAG, "setMeasuredDimension: " + this.finalSize[0] + " " + this.finalSize[1]);
                setMeasuredDimension(this.finalSize[0], this.finalSize[1]);
            } else {
                Log.d(TAG, "onMeasure: " + widthMeasureSpec + " " + heightMeasureSpec);
                setMeasuredDimension(measuredWidth, measuredHeight);
            }
        } else {
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }

    public void setImageBitmap(final Bitmap bitmap) {
        this.mBitmap = bitmap;
        // The overlay isn't given the bitmap here; in this class that happens only in
        // onSizeChanged.
        this.mImageView.setImageBitmap(bitmap);
    }
    
    public void setCoordinates(final float[] coordinates) {
        if (this.mCropOverlayView != null) {
            this.mCropOverlayView.setCoordinates(coordinates);
        }
    }
    
    public Drawable getImageBitmap() {
        if (this.mImageView != null) {
            return this.mImageView.getDrawable();
        }
        return null;
    }
    
    public float[] getOverlayCoordinates() {
        if (this.mCropOverlayView != null) {
            // Disabling before reading means isOverlayEnabled then returns false until something
            // enables the overlay again.
            this.mCropOverlayView.setEnabled(false);
            return this.mCropOverlayView.getCoordinates();
        }
        return null;
    }
    
    public boolean isOverlayEnabled() {
        return this.mCropOverlayView != null && this.mCropOverlayView.isEnabled();
    }
}
