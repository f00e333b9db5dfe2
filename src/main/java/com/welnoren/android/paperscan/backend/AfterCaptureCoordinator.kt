package com.welnoren.android.paperscan.backend

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.utils.Constants
import com.welnoren.android.paperscan.utils.ImageUtil
import com.welnoren.android.paperscan.utils.genPageName
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages the following two operations that take place after capturing an image:
 * - storing original and optimized scan
 * - creating or recreating the pdf document
 *
 *
 * The operations rely on the incoming data as byte array, call once capture has finished.
 */
class AfterCaptureCoordinator(
    val lifecycleOwner: LifecycleOwner,
    val androidContext: Context,
    val applicationScope: CoroutineScope
) {

    fun interface OnSuccessCallback {
        /**
         * Called when the scan operation was successful. Passes the generated fileName as parameter.
         * @param fileName the file name generated for the scan
         */
        fun onSuccess(fileName: String)
    }

    fun interface OnErrorCallback {
        /**
         * Callback invoked when an error occurs during the scan operation.
         * @param errorId error resource from `string` is passed to identify the error.
         */
        fun onError(errorId: Int)
    }

    /**
     * A negative documentPosition or pagePosition means there is no existing document or page; see
     * getUpdateFunction.
     */
    data class PostProcessingParameters(
        val documentPosition: Int,
        val pagePosition: Int,
        val fullCoordinates: FloatArray,
        val isGrayscaleSet: Boolean
    )

    /****************************************************************
     *
     * implementation
     *
     ****************************************************************/

    /**
     * Performs the 2 steps operations of saving the image and processing the image.
     */
    fun saveScan(
        imageData: ByteArray,
        fileName: String?,
        parameters: PostProcessingParameters,
        successCallback: OnSuccessCallback,
        errorCallback: OnErrorCallback
    ): Job {

        /**
         * The job belongs to the lifecycle owner's scope, so destroying the owner cancels it and
         * neither callback is invoked.
         */
        return lifecycleOwner.lifecycleScope.launch {
            // The name is fixed once so the saved original, the processed page and the success
            // callback all refer to the same file.
            var newFileName = fileName ?: genPageName()

            val storagePicturePath = Constants.getStoragePicturePath(androidContext)

            try {
                // saving and processing run in parallel; coroutineScope waits for both
                coroutineScope {
                    // If either task throws, coroutineScope cancels the other and rethrows. Only
                    // AfterCaptureException reaches errorCallback; other exceptions escape this
                    // launch.
                    async(Dispatchers.Default) {
                        saveImage(imageData, newFileName, storagePicturePath)
                    }
                    async(Dispatchers.Default) {
                        processImage(
                            imageData,
                            newFileName,
                            storagePicturePath.absolutePath,
                            parameters
                        )
                    }
                }


                // The callback runs only after both tasks have finished without an exception, and
                // always on the main thread.
                withContext(Dispatchers.Main) {
                    successCallback.onSuccess(newFileName)
                }

            } catch (e: AfterCaptureException) {

                withContext(Dispatchers.Main) {
                    errorCallback.onError(e.errorId)
                }
            }
        }
    }

    /**
     * Execute the saving of original jpeg image.
     * @param imageData the original image
     * @param fileName the file name used to stor the image
     * @param dir the directory used to save the image
     * @exception AfterCaptureException is thrown when error occurs. Used to communicate the error to the caller.
     */
    @Throws(AfterCaptureException::class)
    internal fun saveImage(imageData: ByteArray, fileName: String, dir: File) {
        val errorcode = ImageUtil.getInstance()?.writeFile(imageData, fileName, dir)
        // Only a return value of -2 counts as success; any other code, or a null instance from
        // getInstance(), makes errorcode differ from -2 and throws.
        if (errorcode != Constants.RESULT_OK) {
            throw AfterCaptureException(
                "error during saving of image",
                R.string.toast_error_saving_image
            )
        }
    }

    /**
     * Used to indicate which operations will be called in [processImage] <br/>
     * i.e. saving or re-saving the pdf document.
     * @return the function to perform the type of activity desired.
     */
    fun getUpdateFunction(
        documentPosition: Int,
        pagePosition: Int
    ): suspend (ScanPostProcessor) -> Boolean {
        // Both positions negative starts a new document; only pagePosition negative appends a page
        // to that document; otherwise the given page is rebuilt.
        if (documentPosition < 0 && pagePosition < 0) {
            return ScanPostProcessor::createNewDocument
        } else if (pagePosition < 0) {
            return { it -> it.createNewPage(documentPosition) }
        } else {
            return { it -> it.recreatePage(documentPosition, pagePosition) }
        }
    }

    /**
     * Initialize the {@link ScanPostProcessor} to execute the crop and process of image<br/>
     * and store the pdf file.
     *
     * @param imageData the original image
     * @param fileName the file name used
     * @param directory the directory used  to store the image
     * @param parameters all object information required
     * @exception AfterCaptureException is thrown when error occurs. Used to communicate the error to the caller.
     */
    @Throws(AfterCaptureException::class)
    internal suspend fun processImage(
        imageData: ByteArray,
        fileName: String,
        directory: String,
        parameters: PostProcessingParameters
    ) {

        // Each call creates its own processor, so parallel scans never share parameters or error
        // state.
        val processor = ScanPostProcessor(androidContext, applicationScope)
        processor.setParameters(
            directory,
            fileName,
            parameters.fullCoordinates,
            parameters.isGrayscaleSet
        )

        val updateFunction = getUpdateFunction(parameters.documentPosition, parameters.pagePosition)

        val saved = processor.execute(imageData, updateFunction)

        // A false result carries no exception, so the processor's errorId is wrapped here to give
        // the caller a string resource.
        if (!saved) {
            throw AfterCaptureException("error during saving of image", processor.errorId)
        }
    }

    /**
     * Used to signal error during the processing, it is used for communication
     * @property errorId the id related to the string resource represented here.
     */
    class AfterCaptureException(override val message: String, val errorId: Int) : RuntimeException(message)

}
