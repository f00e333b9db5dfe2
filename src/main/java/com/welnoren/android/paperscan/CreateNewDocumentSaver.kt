/*
 * Inserts a new document and its first page into the repository, stores the returned ids on both
 * objects and puts the document at the front of the in-memory list.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.Page
import com.welnoren.android.paperscan.utils.Log

internal class CreateNewDocumentSaver(
    private val model: DataModel,
    private val document: Document,
    private val page: Page
) {

    suspend fun run() {
        document.id = model.repository.insertDocuments(listOf(document)).first()
        model.documents.add(0, document)

        // The page insert uses the document id assigned above, so the document has to be inserted
        // first.
        page.id = model.repository.insertPages(listOf(page), document.id).first()
        document.addPage(page)

        Log.d(model.TAG, "doc id -- ${document.id}, page id -- ${page.id}")
    }
}
