/*
 * Waits until the file deletions and every repository removal launched for these documents have
 * finished, then removes the documents from dismissedDocuments.
 */
package com.welnoren.android.paperscan

import android.content.Context
import com.welnoren.android.paperscan.model.Document
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun DataModel.clearDismissedDocumentsAndFiles(context: Context, documents: List<Document>) {
    coroutineScope {
        val deferredClearDismissedDocumentFiles =
            launch { clearDismissedDocumentFiles(context, this, documents) }
        // join also waits for the removals launched inside.
        deferredClearDismissedDocumentFiles.join()
    }
    // This runs only after coroutineScope returns, so the list stays unchanged while the removals
    // still use it.
    dismissedDocuments.removeAll(documents)
}
