/*
 * Opens a cursor over all rows and columns of the documents table, ordered by document position;
 * the caller must close it.
 */
package com.welnoren.android.paperscan

import android.annotation.SuppressLint
import android.database.Cursor

@SuppressLint("Recycle")
internal fun SQLiteRepository.documentCursor(): Cursor {
    return readableDatabase.query(
        SQLiteRepository.TABLE_DOCUMENTS,
        null,
        null,
        arrayOf(),
        null,
        null,
        SQLiteRepository.COLUMN_DOCUMENT_POSITION,
        null
    )
}
