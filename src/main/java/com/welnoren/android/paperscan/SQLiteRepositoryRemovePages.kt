/*
 * Deletes page rows from the pages table, starting one coroutine per page in the given scope and
 * matching each row by the page's id.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Page
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal fun SQLiteRepository.removePageRows(
    scope: CoroutineScope,
    pages: Collection<Page>
) {
    pages.forEach {
        // The Deferred is not kept, so completion and errors are visible only through the scope.
        scope.async {
            writableDatabase.delete(
                SQLiteRepository.TABLE_PAGES,
                "${SQLiteRepository.COLUMN_PAGE_ID} = ${it.id}",
                null
            )
        }
    }
}
