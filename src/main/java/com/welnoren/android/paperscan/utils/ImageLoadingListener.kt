/*
 * Callback that loadImage calls on the main thread once the bitmap is set.
 */
package com.welnoren.android.paperscan.utils

interface ImageLoadingListener {

    fun onImageLoaded()
}
