/*
 * Runs unclipDocument in a child coroutine, waits for it, then prints the model's documents.
 */
package com.welnoren.android.paperscan

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.unclipDocumentAndPrint(model: DataModel,
                                                           position: Int,
                                                           context: Context) {
    // join also waits for coroutines started in this child scope.
    launch { unclipDocument(model, this, position, context) }.join()
    model.printDocuments()
}
