/*
 * Decodes an image file into a bitmap shrunk toward a requested size and shows it in an ImageView.
 * All three loaders go through decodeScaled: a lifecycle-bound coroutine that then notifies a
 * listener, a blocking call, and a CompletableFuture. decodeScaled decodes on the IO dispatcher,
 * using options from getScalingOptions, which measures the file first.
 */
package com.welnoren.android.paperscan.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Size
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.future

fun loadImage(imageView: ImageView,
              desiredSize: Size,
              file: String,
              lifecycleOwner: LifecycleOwner,
              listener: ImageLoadingListener
): Job = lifecycleOwner.lifecycleScope.launch {
    withContext(Dispatchers.Main) {
        imageView.setImageBitmap(decodeScaled(desiredSize, file).await())
        listener.onImageLoaded()
    }
}

@Suppress("unused")
@Throws(InterruptedException::class)
fun loadImageBlocking(imageView: ImageView, desiredSize: Size, file: String): Unit = runBlocking {
    imageView.setImageBitmap(decodeScaled(desiredSize, file).await())
}

fun loadImageFuture(imageView: ImageView,
                    desiredSize: Size,
                    file: String,
                    lifecycleOwner: LifecycleOwner
): CompletableFuture<Unit> = lifecycleOwner.lifecycleScope.future {
    withContext(Dispatchers.Main) {
        imageView.setImageBitmap(decodeScaled(desiredSize, file).await())
    }
}

/**
 * coroutineScope waits for its async child, so the returned Deferred is already complete when
 * callers await it.
 */
suspend fun decodeScaled(desiredSize: Size, file: String): Deferred<Bitmap> = coroutineScope {
    async(Dispatchers.IO) {
        // Fall back to a blank white bitmap when the file can't be decoded
        BitmapFactory.decodeFile(file, getScalingOptions(desiredSize, file))
            ?: Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.WHITE) }
    }
}

fun getScalingOptions(desiredSize: Size, file: String): BitmapFactory.Options {
    val bmOptions = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    // Reads only the dimensions into outWidth and outHeight; no pixels are decoded.
    BitmapFactory.decodeFile(file, bmOptions)

    var inSampleSize = 1
    // Doubles the sample size while both scaled sides still reach the target, so it stops one step
    // past it. Example: 4000x3000 toward 1000x750 goes 1, 2, 4, 8, giving a 500x375 bitmap.
    while (bmOptions.outWidth / inSampleSize >= desiredSize.width
        && bmOptions.outHeight / inSampleSize >= desiredSize.height
    ) {
        inSampleSize *= 2
    }

    bmOptions.apply {
        inJustDecodeBounds = false
        this.inSampleSize = inSampleSize
    }

    return bmOptions
}
