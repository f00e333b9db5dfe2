/*
 * Deletes the documents at the given positions from the repository and then from the in-memory
 * list, and returns whether the list changed.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import kotlinx.coroutines.coroutineScope

internal class DeleteDocumentsInternalCoroutine(
    private val positions: ArrayList<Int>,
    private val model: DataModel
) {

    suspend fun run(): Boolean {
        val toBeRemoved = ArrayList<Document>()

        // All documents are collected before anything is removed, so each position still points at
        // the intended entry.
        for (position in positions) {
            toBeRemoved.add(model.documents[position])
        }
        // coroutineScope waits for every launched deletion before the list is edited.
        coroutineScope {
            DeleteDocumentsScope(toBeRemoved, model).run(this)
        }


        return model.documents.removeAll { toBeRemoved.contains(it) }
    }
}
