package com.welnoren.android.paperscan

import android.content.Context
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun DataModel.clearDismissedDocumentsAndFiles(context: Context) {
    coroutineScope {
        val deferredClearDismissedDocumentFiles =
            launch { clearDismissedDocumentFiles(context, this) }
        // join also waits for the removals launched inside, which read the list cleared below.
        deferredClearDismissedDocumentFiles.join()
    }
    dismissedDocuments.clear()
}
