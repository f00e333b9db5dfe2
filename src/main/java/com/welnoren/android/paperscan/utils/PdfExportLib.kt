/*
 * Turns a Document's pages into one PDF file. For each page it reads the size of the page's
 * full-size image without decoding its pixels, makes a PDF page of that size and draws the JPEG
 * across it. The result is saved in the PDF storage folder. CreatePDFTask runs createPdf off the
 * main thread and reports through PDFCreationListener: errors go to onPDFCreationError and success
 * goes to onPDFCreated.
 */
package com.welnoren.android.paperscan.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log
import com.welnoren.android.paperscan.application.PaperScanApplication
import com.welnoren.android.paperscan.model.Document
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import io.sentry.instrumentation.file.SentryFileInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

object PdfExportLib {

    private val TAG = "PdfExportLib"

    interface PDFCreationListener {
        fun onPDFCreated()

        /** onPDFCreationError is called when encountering an error
         * @param error the [Throwable] that was thrown
         */
        fun onPDFCreationError(error: Throwable?)

        fun getContext(): Context?
    }

    /**
     * Returns true once the file is saved. It returns false after the listener has been told of
     * the error. Only IOException is caught here, so any other exception reaches the caller.
     */
    fun createPdf(listener: PDFCreationListener?, document: Document): Boolean {
        val pdfDocument = PDDocument()
        var contentStream: PDPageContentStream
        try {
            val boundsOptions = BitmapFactory.Options()
            // With this flag set, decodeFile fills in only outWidth and outHeight. The same
            // options object is reused for every page.
            boundsOptions.inJustDecodeBounds = true
            for (page in document.pages) {
                val f = File(
                    Constants.getStoragePicturePath(listener?.getContext()),
                    page.filename + Constants.FileType.FULL.suffix
                )
                BitmapFactory.decodeFile(f.absolutePath, boundsOptions)

                // pixels scanned at 300 dpi converted to PDF points (72 per inch)
                val width = (boundsOptions.outWidth * 72 / 300)

                // Integer division, for example a 2480-pixel width gives 2480 * 72 / 300 = 595
                // points.
                val height = (boundsOptions.outHeight * 72 / 300)

                val pdfPage =
                    PDPage(PDRectangle(width.toFloat(), height.toFloat()))
                pdfDocument.addPage(pdfPage)

                contentStream = PDPageContentStream(pdfDocument, pdfPage)
                contentStream.drawImage(
                    SentryFileInputStream.Factory.create(FileInputStream(f.absolutePath), f.absolutePath).use {
                        // The input stream is closed as soon as JPEGFactory has read the image.
                        JPEGFactory.createFromStream(pdfDocument, it)
                    }, 0f, 0f, width.toFloat(), height.toFloat()
                )
                contentStream.close()
            }
            val path: File = Constants.getStoragePDFPath(listener?.getContext())
            if (!path.exists() || !path.isDirectory) {
                path.mkdirs()
            }
            val fileToSave =
                File(path, document.filenamePDF + Constants.FileType.PDF.suffix)
            // The path is recorded before the file is created or saved.
            PaperScanApplication.filePdfPath.add(fileToSave.absolutePath)
            // An existing file is not an error, because save overwrites it.
            if (!fileToSave.exists() && !fileToSave.createNewFile()) {
                if (listener != null) {
                    listener.onPDFCreationError(null)
                }
                return false
            }
            pdfDocument.save(fileToSave)
            return true
        } catch (e: IOException) {
            Log.e(TAG, e.message, e)
            if (listener != null) {
                listener.onPDFCreationError(e)
            }
            return false
        } finally {
            // Runs on every exit, including the early return false, so the PDDocument is always
            // released.
            try {
                pdfDocument.close()
            } catch (e: IOException) {
                Log.e(TAG, e.message, e)
            }
        }
    }

    class CreatePDFTask(private val listener: PDFCreationListener?) :
        AsyncTask<Document, Void, Boolean>() {
        protected override fun doInBackground(vararg params: Document): Boolean? {
            return try {
                if (params[0] != null) {
                    createPdf(listener, params[0])
                } else null
            } catch (e: Exception) {
                invokeErrorCallback(e)
            } catch (e: UnsatisfiedLinkError) {
                invokeErrorCallback(e)
            } catch (e: NoClassDefFoundError) {
                invokeErrorCallback(e)
            }
        }

        private fun invokeErrorCallback(error: Throwable?): Boolean {
            listener?.onPDFCreationError(error)
            return false
        }

        /**
         * Failures are not handled here, since invokeErrorCallback or createPdf has already
         * reported them from the background thread.
         */
        override fun onPostExecute(success: Boolean) {
            super.onPostExecute(success)
            if (success) {
                listener?.onPDFCreated()
            }
        }
    }
}
