/*
 * Sizes an image view from a screen or list area rather than from the parent's measure specs,
 * except in THUMB mode, which measures normally. The area comes from setScreenSize or, on the
 * first measure, from the attached list view's width and height. FULL asks CommonUtil.getMaxSize
 * for a size within nine tenths of that area, and HALF within half of it. The result is cached in
 * finalSize, so later measures reuse it until forceResize clears it, and a null result falls back
 * to the normal measure.
 */
package com.welnoren.android.paperscan.activities.logic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import com.welnoren.android.paperscan.utils.CommonUtil;

@SuppressWarnings("unused")
public class ScaledImageView extends ImageView {
    private static final String TAG = "ScaledImageView";

    private ListView mListView;
    private int mScreenHeight = -1;
    private int mScreenWidth = -1;
    private int[] finalSize;
    private ScaleSize size = ScaleSize.FULL;

    public ScaledImageView(Context context) {
        super(context);
        init(context);
    }

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressWarnings("SameParameterValue")
    public ScaledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setListView(ListView listView) {
        mListView = listView;
    }

    public void setScreenSize(int screenWidth, int screenHeight) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    public ListView getListView() {
        return mListView;
    }

    public void setScaleSize(ScaleSize size) {
        this.size = size;
    }

    private void init(Context context) {
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (size == ScaleSize.THUMB) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The -1 marker means setScreenSize was never called, so the list view's size is used
            // instead.
            if (mScreenWidth == -1 && mListView != null) {
                mScreenWidth = mListView.getWidth();
                mScreenHeight = mListView.getHeight();
            }
            Drawable d = getDrawable();
            // Because the size is cached, changing the scale size or screen size later has no
            // effect until forceResize is called.
            if (finalSize == null) {
                if (size == ScaleSize.FULL) {
                    // Example: a 1085 by 1920 area gives (1085/10)*9 = 972 and (1920/10)*9 = 1728,
                    // since integer division drops the remainder before multiplying.
                    finalSize = CommonUtil.getMaxSize(d, (mScreenWidth / 10) * 9, (mScreenHeight / 10) * 9);
                } else {
                    finalSize = CommonUtil.getMaxSize(d, mScreenWidth / 2, mScreenHeight / 2);
                }
            }

            if (finalSize != null) {
                Log.d(TAG, "setMeasuredDimension: " + finalSize[0] + " " + finalSize[1]);
                setMeasuredDimension(finalSize[0], finalSize[1]);
            } else {
                Log.d(TAG, "onMeasure: " + widthMeasureSpec + " " + heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
    /**
     * This only clears the cache, so the new size is computed on the next measure pass, which this
     * method does not request.
     */
    public void forceResize () {
        finalSize = null;
    }


    public enum ScaleSize {
        THUMB, HALF, FULL
    }

}
