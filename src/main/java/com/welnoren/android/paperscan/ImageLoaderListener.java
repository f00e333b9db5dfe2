/*
 * Callback interface for a finished image load, with the loaded bitmap and its holder.
 */
package com.welnoren.android.paperscan;

import android.content.Context;
import android.graphics.Bitmap;

public interface ImageLoaderListener {
    public void onImageLoaded(Context context,String imageUrl, ImageManager.ViewHolder holder, Bitmap bitmap, boolean isFull);
}
