/*
 * Saves a new document, takes its returned id, updates its first page in a child coroutine and
 * inserts it after documentPosition in memory.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.insertUnclippedPage(model: DataModel,
                                                        newDocument: Document,
                                                        documentPosition: Int) {
    val insertedIds =
            model.repository.insertDocuments(listOf(newDocument))
    // Set before the launch, which passes this id to the page update; first() throws if no id came
    // back.
    newDocument.id = insertedIds.first()
    launch {
        updateFirstPageOfNewDocument(model, newDocument)
    }
    model.documents.add(
            documentPosition + 1,
            newDocument
    )
    model.resetPositions()
}
