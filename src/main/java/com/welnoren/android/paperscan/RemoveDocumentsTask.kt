/*
 * Deletes the given documents from the repository in one call; DeleteDocumentsInternalCoroutine
 * edits the in-memory list afterwards.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal class RemoveDocumentsTask(
    private val model: DataModel,
    private val toBeRemoved: ArrayList<Document>
) {

    suspend fun run() {
        model.repository.removeDocuments(toBeRemoved)
    }
}
