/*
 * Deletes document rows from the documents table, starting one coroutine per document in the given
 * scope and matching each row by the document's id.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal fun SQLiteRepository.removeDocumentRows(
    scope: CoroutineScope,
    documents: Collection<Document>
) {
    documents.forEach {
        // The Deferred from async is dropped, so callers can only observe completion or failure
        // through the scope.
        scope.async {
            writableDatabase.delete(
                SQLiteRepository.TABLE_DOCUMENTS,
                "${SQLiteRepository.COLUMN_ID} = ${it.id}",
                null
            )
        }
    }
}
