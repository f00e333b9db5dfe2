/*
 * Inserts the unclipped page, then prints documents once that work ends.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.unclipPageAndPrint(model: DataModel,
                                                       newDocument: Document,
                                                       documentPosition: Int) {
    // Joining also awaits the page update launched inside, since it is a child of this job.
    launch {
        insertUnclippedPage(model, newDocument, documentPosition)
    }.join()

    model.printDocuments()
}
