/*
 * Appends a page to an existing document, inserting it into the repository under the document's id
 * and storing the returned page id.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.Page
import com.welnoren.android.paperscan.utils.Log

internal class CreateNewPageSaver(
    private val page: Page,
    private val document: Document,
    private val model: DataModel
) {

    suspend fun run() {
        // The position is set before the insert, so a document with 3 pages gives the new page
        // position 3.
        page.position = document.size()

        page.id = model.repository.insertPages(listOf(page), document.id).first()
        document.addPage(page)

        Log.d(model.TAG, "doc id -- ${document.id}, page id -- ${page.id}")
    }
}
