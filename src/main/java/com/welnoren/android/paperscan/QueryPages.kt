/*
 * Opens a cursor over all columns of the pages whose document id matches, ordered by page
 * position. The Long id is written into the selection text.
 */
package com.welnoren.android.paperscan

import android.annotation.SuppressLint
import android.database.Cursor

@SuppressLint("Recycle")
internal fun SQLiteRepository.pageCursor(documentId: Long): Cursor {
    return readableDatabase.query(
        SQLiteRepository.TABLE_PAGES,
        null,
        "${SQLiteRepository.COLUMN_DOCUMENT_ID} == $documentId",
        arrayOf(),
        null,
        null,
        SQLiteRepository.COLUMN_PAGE_POSITION,
        null
    )
}
