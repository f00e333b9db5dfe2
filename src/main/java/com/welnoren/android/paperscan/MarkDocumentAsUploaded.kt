/*
 * Launches a coroutine that flags the document at the given index as uploaded and saves only that
 * document.
 */
package com.welnoren.android.paperscan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.markDocumentAsUploaded(
    model: DataModel,
    position: Int
): Job {
    // The lookup and the flag change run when the coroutine starts, so an index out of range fails
    // there rather than at the call.
    return launch {
        model.documents[position].also {
            it.isUploaded = true
            model.repository.updateDocuments(listOf(it))
        }
    }
}
