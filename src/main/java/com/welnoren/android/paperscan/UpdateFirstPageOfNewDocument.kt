/*
 * Saves only the document's first page through the repository under the document's id.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal suspend fun updateFirstPageOfNewDocument(model: DataModel, newDocument: Document) {
    model.repository.updatePages(listOf(newDocument.firstPage), newDocument.id)
}
