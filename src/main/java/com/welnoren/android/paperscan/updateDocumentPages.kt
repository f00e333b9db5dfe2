/*
 * Updates the document's pages in the repository, passing the clipped document's id.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

suspend fun DataModel.updateDocumentPages(document: Document, clippedDocument: Document) {
    repository.updatePages(document.pages, clippedDocument.id)
}
