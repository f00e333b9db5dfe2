package com.welnoren.android.paperscan.utils

import android.os.Environment
import android.util.Log
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers

/**
 * Holds one shared instance that reads, writes and deletes page image files.
 */
class ImageUtil {

    //
    // === Companion ===
    //

    interface OnSuccessCallback {
        /**
         * [onSuccess] executed on success.
         */
        fun onSuccess(path: String)
    }

    interface OnErrorCallback {
        /**
         * [onError] executed on any error.
         */
        fun onError(errorId: Int)
    }

    companion object {

        @Volatile
        private var instance: ImageUtil? = null

        private val TAG: String = "ImageUtil"

        /**
         * Get instance of ImageUtil
         * @return ImageUtil instance
         */
        fun getInstance(): ImageUtil? {
            // Creates the shared instance on the first call; later calls return that same object.
            if (instance == null) {
                instance = ImageUtil()
            }
            return instance
        }
    }

    //
    // === Properties ===
    //

    private val mTAG = TAG

    /**
     * Deletes one Page from local storage.
     * @param fileName the base name of the Page to delete, without extension
     * */
    fun deletePageData(fileName: String) {
        // Each call deletes asynchronously with the default no-op callbacks, so these three
        // deletions finish in any order and report nothing back.
        deleteFile(fileName + Constants.FileType.ORIGINAL.suffix)
        deleteFile(fileName + Constants.FileType.FULL.suffix)
        deleteFile(fileName + Constants.FileType.THUMBNAIL.suffix)
    }

    /**
     * Checks if external storage is mounted, either writable or read-only
     * @return true | false
     */
    private fun validState(): Boolean {
        // A null state is treated as storage not available.
        val state: String? = Environment.getExternalStorageState()
        if (state != null) {
            return state.contentEquals(Environment.MEDIA_MOUNTED) || state.contentEquals((Environment.MEDIA_MOUNTED_READ_ONLY))
        }
        return false
    }

    /**
     * [writeFile] writes imageData to the original-size file of fileName inside dirName.
     * @return -2 on success, -1 on failure
     */
    fun writeFile(imageData: ByteArray, fileName: String, dirName: File): Int {
        if (!dirName.exists() || !dirName.isDirectory()) {
            dirName.mkdirs()
        }
        // Only the original-size file is written; the full and thumbnail files are not touched
        // here.
        val f = File(dirName, fileName + Constants.FileType.ORIGINAL.suffix)
        try {
            SentryFileOutputStream.Factory.create(FileOutputStream(f), f).use { fileOutputStream ->
                fileOutputStream.write(imageData)
            }
            // -2 is the same success code that deleteFile uses for its status.
            return Constants.RESULT_OK
        } catch (e: Exception) {
            Log.e(mTAG, e.message, e)
        }
        return Constants.RESULT_ERROR
    }

    /**
     * Delete a file in external or local storage
     * @param fileName   file name
     */
    fun deleteFile(
        fileName: String,
        callbackSuccess: () -> Unit = {},
        callbackError: () -> Unit = {}
    ) {
        // Starts at -2 (success) and is set to -1 by any failure path; the main-thread block reads
        // it only after the deletion has finished.
        var status = Constants.RESULT_OK
        Dispatchers.IO.dispatch(Dispatchers.IO) {
            Log.d(mTAG, "load documents")
            try {
                val file = File(fileName)
                // When storage is not mounted, delete is never attempted and the call counts as an
                // error.
                if (!(validState() && file.delete())) {
                    status = Constants.RESULT_ERROR
                    val e = ImageProcessingError("could not delete file $fileName")
                    Log.e(mTAG, e.message, e)
                }
            } catch (e: Exception) {
                Log.e(mTAG, e.message, e)
                status = Constants.RESULT_ERROR
            }
            // report the result on the main thread once the deletion has finished
            Dispatchers.Main.dispatch(Dispatchers.Main) {
                if (status == Constants.RESULT_OK) {
                    callbackSuccess.invoke()
                } else {
                    callbackError.invoke()
                }
            }
        }
    }
}
