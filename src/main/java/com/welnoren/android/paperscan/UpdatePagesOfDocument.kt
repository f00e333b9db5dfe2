/*
 * Saves every page of the document through the repository under its id.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal suspend fun updatePagesOfDocument(model: DataModel, newDocument: Document) {
    model.repository.updatePages(newDocument.pages, newDocument.id)
}
