/*
 * Runs a subclass-supplied post-processing step behind one-time setup: construct calls
 * constructIntern until it first succeeds, then ignores later calls. execute works only after that
 * and throws PostProductionException with getError() text otherwise.
 */
package com.welnoren.android.paperscan.scancore

import android.content.res.AssetManager

abstract class PostProcessingInterface {
    protected var initialized = false;

    fun construct(filenames: Array<String>, assets: AssetManager) {
        if (!initialized) {
            if (constructIntern(filenames, assets))
                initialized = true
        }
    }

    fun execute(coordinates: FloatArray, thumbSize: Int, degrees: Int, toGrayscale: Boolean, operation: Int) {
        // When setup never succeeded, executeIntern is skipped, yet getError() still supplies the
        // message.
        if (!initialized || !executeIntern(coordinates, thumbSize, degrees, toGrayscale, operation))
            throw PostProductionException(getError())
    }

    abstract fun constructIntern(filenames: Array<String>, assets: AssetManager): Boolean
    abstract fun executeIntern(coordinates: FloatArray, thumbSize: Int, degrees: Int, toGrayscale: Boolean, operation: Int): Boolean
    abstract fun getError(): String
    class PostProductionException(message: String) : RuntimeException(message)
}
