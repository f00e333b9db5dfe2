/*
 * Marks a named document uploaded in memory, then persists all documents in a coroutine.
 */
package com.welnoren.android.paperscan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.markDocumentUploaded(model: DataModel, documentName: String): Job {
    // first throws if no document has this name; with duplicate names only the earliest one is
    // marked.
    model.documents.first { document ->
        document.name == documentName
    }.setUploaded(true)
    return launch {
        model.saveUploadedDocuments()
    }
}
