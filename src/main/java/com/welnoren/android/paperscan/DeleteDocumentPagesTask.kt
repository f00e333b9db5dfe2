/*
 * Removes one document's pages from the repository; the document's own page list is not changed
 * here.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal class DeleteDocumentPagesTask(
    private val model: DataModel,
    private val document: Document
) {

    suspend fun run() {
        model.repository.removePages(document.pages)
    }
}
