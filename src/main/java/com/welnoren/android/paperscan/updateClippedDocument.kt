/*
 * Saves the clipped document through the repository's list-based update.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

suspend fun DataModel.updateClippedDocument(clippedDocument: Document) {
    repository.updateDocuments(listOf(clippedDocument))
}
