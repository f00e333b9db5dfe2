/*
 * Launches one page-deletion coroutine per document and one that removes the documents themselves,
 * all in the given scope. The returned job covers only the document removal, and the launches run
 * in no fixed order relative to each other.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class DeleteDocumentsScope(
    private val toBeRemoved: ArrayList<Document>,
    private val model: DataModel
) {

    fun run(scope: CoroutineScope) : Job {

        for(document in toBeRemoved){
            scope.launch { DeleteDocumentPagesTask(model, document).run() }
        }
        return scope.launch { RemoveDocumentsTask(model, toBeRemoved).run() }
    }
}
