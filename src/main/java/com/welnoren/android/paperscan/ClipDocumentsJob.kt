/*
 * Launches the clip worker as a child coroutine and joins it, which also waits for the worker's
 * own launches, so printing sees the finished state.
 */
package com.welnoren.android.paperscan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClipDocumentsJob(
    private val model: DataModel,
    private val clippedDocumentPosition: Int
) {

    suspend fun run(scope: CoroutineScope) {
        val worker = scope.launch { ClipDocumentsWorker(model, clippedDocumentPosition).run(this) }
        worker.join()
        model.printDocuments()
    }
}
