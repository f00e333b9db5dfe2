/*
 * Inserts an unclipped multi-page document, then prints documents after the join.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.unclipPagesAndPrint(model: DataModel,
                                                        newDocument: Document,
                                                        documentPosition: Int) {
    // The inner launch updating all pages is a child here, so join waits for it too.
    launch {
        insertUnclippedPages(model, newDocument, documentPosition)
    }.join()
    model.printDocuments()
}
