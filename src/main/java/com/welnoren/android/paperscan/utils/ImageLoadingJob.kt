/*
 * Produces a bitmap scaled to desiredSize from file for an ImageView. loadBitmap starts run on the
 * owner's lifecycle scope on the IO dispatcher. run takes the shared one-shot cachedBitmap if
 * present, otherwise decodes, and stores the Deferred in bitmap. setBitmap blocks until a result
 * exists, decoding itself when run's result is missing or null.
 */
package com.welnoren.android.paperscan.utils

import android.graphics.Bitmap
import android.util.Size
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ImageLoadingJob(val desiredSize: Size, val file: String, private val lifecycleOwner: LifecycleOwner) {

    lateinit var job: Job
    /**
     * Set by run(); cleared by setBitmap after display so one result is shown once.
     */
    @JvmField var bitmap : Deferred<Bitmap?>? = null

    companion object {
        /**
         * Shared by all instances; the next run() consumes and clears it.
         */
        var cachedBitmap : Deferred<Bitmap>? = null
        /**
         * A non-null bitmap becomes an already completed Deferred; null leaves any earlier cached
         * value. The argument is returned unchanged.
         */
        fun cacheBitmap(bitmap: Bitmap?): Bitmap? {
            runBlocking { if(bitmap != null) {
                ImageLoadingJob.cachedBitmap = async { bitmap }
            } }
            return bitmap
        }
    }

    fun loadBitmap() {
        // Must run before setBitmap, whose fallback path cancels job.
        job = run()
    }

    fun run(): Job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
        // a previously cached bitmap is used only once: taken and cleared in one step
        var temp = synchronized(ImageLoadingJob) { cachedBitmap.also { cachedBitmap = null } }
        if(temp == null) temp = decodeScaled(desiredSize, file)
        bitmap = temp
    }

    fun setBitmap(imageView: ImageView) {
        runBlocking {
            var bitmapResult = bitmap
            if(bitmapResult != null) {
                // Blocks the calling thread until the decode completes.
                val result = bitmapResult.await()
                if(result != null) {
                    imageView.setImageBitmap(result)
                    bitmap = null
                    return@runBlocking
                }
            }
            // Reached when run() has not yet assigned bitmap or its result was null. loadBitmap()
            // must have been called first, because job is lateinit.
            bitmapResult = decodeScaled(desiredSize, file)
            val decoded = bitmapResult.await()
            // Cancels the background load, since this call decoded its own bitmap.
            job.cancel()
            imageView.setImageBitmap(decoded)
            bitmap = null
        }
    }
}
