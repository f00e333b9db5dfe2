package com.welnoren.android.paperscan

/**
 * Reads dismissedDocuments without clearing it, so callers must clear it afterwards.
 */
suspend fun DataModel.removeDismissedDocuments() {
    repository.removeDocuments(dismissedDocuments)
}
