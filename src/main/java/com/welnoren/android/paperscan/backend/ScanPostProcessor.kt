/*
 * Turns raw scan bytes into stored image files and then records them in the shared DataModel. A
 * caller first stores directory, file prefix, corner coordinates and grayscale flag with
 * setParameters, then calls execute with a callback that usually invokes createNewDocument,
 * createNewPage or recreatePage on this same instance. execute runs the native step in
 * postProcessImage and only then the callback, and those methods read the configuration fields and
 * wait for DataModel's completion callback. Failures leave a string resource id in errorId.
 */
package com.welnoren.android.paperscan.backend

import android.content.Context
import com.welnoren.android.paperscan.DataModel
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.Page
import com.welnoren.android.paperscan.model.PageData
import com.welnoren.android.paperscan.utils.CommonUtil
import com.welnoren.android.paperscan.utils.Constants
import com.welnoren.android.paperscan.utils.genDocumentName
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope

/**
 * Post processes scanned images and stores the result in the DataModel.
 *
 * call only execute and call getErrorId to check if the last call was a success or not
 *
 */

class ScanPostProcessor(
    val context: Context,
    val workScope: CoroutineScope
) {

    private val TAG = "ScanPostProcessor"

    /**
     * These settings persist between calls, so each execute uses whatever setParameters stored
     * last, including values from an earlier scan.
     */
    private var toGrayscale: Boolean = false
    private var filePrefix: String = ""
    private var directory: String = ""
    /**
     * Default kept until setParameters receives a non-null array: eight floats read in pairs as
     * (0,1), (1,1), (1,0), (0,0).
     */
    private var coordinates: FloatArray =
            floatArrayOf(0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f)

    /**
     * Zero means no error was recorded; otherwise it holds a string resource id for the
     * user-facing message.
     */
    var errorId: Int = 0

    /**
     * Assign the post process configuration
     */
    fun setParameters(
        directory: String,
        filePrefix: String,
        coordinates: FloatArray?,
        toGrayscale: Boolean?
    ) {
        this.filePrefix = filePrefix
        this.directory = directory
        // A null argument keeps the previous value rather than resetting it to the default.
        if (coordinates != null) {
            this.coordinates = coordinates
        }
        if (toGrayscale != null) {
            this.toGrayscale = toGrayscale
        }
    }

    /**
     * post processes an image data
     *
     * @param imageData the image bytes
     * @param dataModelUpdate allow to defer data creation.
     * call using createNewDocument, createNewPage or recreatePage methods
     */
    suspend fun execute(
        imageData: ByteArray, dataModelUpdate: (suspend (ScanPostProcessor) -> Boolean)
    ): Boolean {
        // Cleared first so errorId only reflects the current call.
        errorId = 0
        // The callback is skipped when the native step fails, so a failed scan never reaches
        // DataModel; for example, a NativeException returns false with errorId set and nothing
        // saved.
        return if (postProcessImage(imageData)) {
            dataModelUpdate(this)
        } else {
            false
        }
    }

    /**
     * create a new document on DataModel
     *
     * @sample com.welnoren.android.paperscan.backend.ScanPostProcessor.execute
     */
    suspend fun createNewDocument(): Boolean {

        val dataModel = DataModel.getInstance(context, workScope)
        val document = Document(0, genDocumentName(context), 0)
        val page = Page(0, filePrefix, coordinates)

        return if (dataModel == null) {
            errorId = R.string.toast_error_saving_image
            false
        } else{
            // Suspends until DataModel calls onOperationCompleted; if that callback never fires,
            // this coroutine stays suspended.
            suspendCoroutine { continuation ->
                dataModel.createNewDocument(document, page, object : DataModel.DataOperationCallback {
                    override fun onOperationCompleted() {
                        continuation.resume(Unit)
                    }
                })
            }
            // Reaching this line means the completion callback ran; the callback carries no
            // result, so true is returned unconditionally.
            true
        }
    }

    /**
     * update an existing page on DataModel
     *
     * @sample com.welnoren.android.paperscan.backend.ScanPostProcessor.execute
     */
    suspend fun recreatePage(documentPosition: Int, pagePosition: Int): Boolean {

        val dataModel = DataModel.getInstance(context, workScope)
        // The third argument is the negation of toGrayscale, so it is true when grayscale
        // conversion is off.
        val pageData = PageData(coordinates, 0, !toGrayscale, filePrefix)

        return if (dataModel == null) {
            errorId = R.string.toast_error_saving_image
            false
        } else{
            suspendCoroutine { continuation ->
                dataModel.updatePage(documentPosition, pagePosition, pageData, object : DataModel.DataOperationCallback {
                    override fun onOperationCompleted() {
                        continuation.resume(Unit)
                    }
                })
            }
            true
        }
    }

    /**
     * create a new page on DataModel
     *
     * @sample com.welnoren.android.paperscan.backend.ScanPostProcessor.execute
     */
    suspend fun createNewPage(documentPosition: Int): Boolean {

        val dataModel = DataModel.getInstance(context, workScope)

        val page = Page(0, filePrefix, coordinates)

        return if (dataModel == null) {
            errorId = R.string.toast_error_saving_image
            false
        } else{
            suspendCoroutine { continuation ->
                dataModel.createNewPage(documentPosition, page, object : DataModel.DataOperationCallback {
                    override fun onOperationCompleted() {
                        continuation.resume(Unit)
                    }
                })
            }
            true
        }
    }


    /**
     * Runs the native post processing and writes the original, full and
     * thumbnail files. Failures are reported through
     * [SPPNativeInterface.NativeException].
     *
     */
    fun postProcessImage(imageData: ByteArray): Boolean {
        // The three output paths share this base and differ only by the Constants.FileType suffix.
        val filePath = directory + File.separator + filePrefix

        return try {
            // Receives the image bytes, the three target paths, the app assets, the current
            // coordinates, the value CommonUtil.dpToPx returns for 300 and the grayscale flag.
            SPPNativeInterface.execute(
                imageData,
                arrayOf(
                    filePath + Constants.FileType.ORIGINAL.suffix,
                    filePath + Constants.FileType.FULL.suffix,
                    filePath + Constants.FileType.THUMBNAIL.suffix,
                ),
                context.assets,
                coordinates,
                CommonUtil.dpToPx(context, 300),
                toGrayscale
            )
            true
        } catch (e: SPPNativeInterface.NativeException) {
            // Only NativeException is caught here; any other exception propagates out of execute
            // and leaves errorId at zero.
            SentryLogcatAdapter.e(TAG, e.message, e)
            errorId = R.string.toast_error_saving_image
            false
        }
    }
}
