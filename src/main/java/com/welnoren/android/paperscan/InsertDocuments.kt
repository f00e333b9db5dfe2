/*
 * Inserts a batch of documents into the documents table and returns the new row ids in input
 * order, throwing if any single insert failed.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun SQLiteRepository.insertDocumentRows(documents: Collection<Document>): List<Long> {
    return coroutineScope {
        documents.map {
            // Each insert runs as its own child coroutine. coroutineScope waits for all of them,
            // and an empty collection returns an empty list.
            async {
                writableDatabase.insert(
                    SQLiteRepository.TABLE_DOCUMENTS,
                    null,
                    SQLiteRepository.documentToContentValues(it)
                )
            }
        }.awaitAll().apply {
            // insert() yields -1 for a row that could not be written
            if (this.contains(-1L)) {
                throw AppRepository.DataBaseException("Failure while inserting documents!")
            }
        }
    }
}
