package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

/**
 * Removes the given document records only; dismissedDocuments is left as it is.
 */
suspend fun DataModel.removeDismissedDocuments(documents: List<Document>) {
    repository.removeDocuments(documents)
}
