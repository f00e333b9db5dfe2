/*
 * Writes each page back to its row in the pages table, one coroutine per page, returning their
 * Deferreds in input order; every page's values are built with the same documentId.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Page
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal fun SQLiteRepository.updatePageRows(
    scope: CoroutineScope,
    pages: Collection<Page>,
    documentId: Long
): List<Deferred<Int>> {
    return pages.map {
        scope.async {
            // Each Deferred yields the updated row count, so 0 signals a page id absent from the
            // table.
            writableDatabase.update(
                SQLiteRepository.TABLE_PAGES,
                SQLiteRepository.pageToContentValues(it, documentId),
                "${SQLiteRepository.COLUMN_PAGE_ID} = ${it.id}",
                null
            )
        }
    }
}
