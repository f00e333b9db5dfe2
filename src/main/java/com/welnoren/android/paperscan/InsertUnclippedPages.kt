/*
 * Same flow as the single-page insert, but the child coroutine updates all of the document's
 * pages, not only the first.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.insertUnclippedPages(model: DataModel,
                                                         newDocument: Document,
                                                         documentPosition: Int) {
    val insertedIds =
            model.repository.insertDocuments(listOf(newDocument))
    newDocument.id = insertedIds.first()
    launch {
        updatePagesOfDocument(model, newDocument)
    }
    // Index documentPosition + 1 puts it just after the source: position 3 gives index 4.
    model.documents.add(
            documentPosition + 1,
            newDocument
    )
    model.resetPositions()
}
