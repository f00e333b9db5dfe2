/*
 * Inserts a batch of pages, all tied to one document id, into the pages table and returns their
 * row ids in the input order.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Page

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Every page receives the same documentId through pageToContentValues. An empty collection returns
 * an empty list without touching the database.
 */
internal suspend fun SQLiteRepository.insertPageRows(
    pages: Collection<Page>,
    documentId: Long
): List<Long> {
    return coroutineScope {
        pages.map {
            async {
                writableDatabase.insert(
                    SQLiteRepository.TABLE_PAGES,
                    null,
                    SQLiteRepository.pageToContentValues(it, documentId)
                )
            }
        }.awaitAll().apply {
            // insert() yields -1 for a row that could not be written
            if (this.contains(-1L)) {
                // This is reached only after awaitAll has collected every result.
                throw AppRepository.DataBaseException("Failure while inserting pages!")
            }
        }
    }
}
