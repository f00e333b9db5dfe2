/*
 * Writes each document's fields back to its row in the documents table, starting one coroutine per
 * document and returning their Deferreds in input order.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal fun SQLiteRepository.updateDocumentRows(
    scope: CoroutineScope,
    documents: Collection<Document>
): List<Deferred<Int>> {
    return documents.map {
        scope.async {
            // Each Deferred yields the count of rows updated; 0 means no row had that id.
            writableDatabase.update(
                SQLiteRepository.TABLE_DOCUMENTS,
                SQLiteRepository.documentToContentValues(it),
                "${SQLiteRepository.COLUMN_ID} = ${it.id}",
                null
            )
        }
    }
}
