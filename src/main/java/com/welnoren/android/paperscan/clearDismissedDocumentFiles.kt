package com.welnoren.android.paperscan

import android.content.Context
import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.utils.Constants
import com.welnoren.android.paperscan.utils.ImageUtil
import com.welnoren.android.paperscan.utils.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Repository removals are launched in scope without waiting, while file deletion runs at once.
 * documents must stay unchanged until scope's jobs finish.
 */
fun DataModel.clearDismissedDocumentFiles(context: Context, scope: CoroutineScope, documents: List<Document>) {
    (Constants.getStoragePicturePath(context).toString() + File.separator).apply {
        documents.forEach { document ->
            scope.launch {
                removeDocumentPages(document)
            }
            document.pages.forEach { page ->
                ImageUtil.getInstance()?.deletePageData(this + page.filename)
                Log.d(TAG, "delete page, filename -- " + page.filename + Constants.FileType.ORIGINAL.suffix)
            }
        }
    }
    scope.launch {
        removeDismissedDocuments(documents)
    }
}
