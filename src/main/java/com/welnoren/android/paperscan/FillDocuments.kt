/*
 * Turns each remaining row of a document cursor into a Document and appends it to a list the
 * caller supplies. The id, position, name and uploaded columns are looked up by name.
 */
package com.welnoren.android.paperscan

import android.database.Cursor

import com.welnoren.android.paperscan.model.Document

internal fun fillDocuments(
    documentCursor: Cursor,
    documents: ArrayList<Document>
) {
    // Iteration starts from the cursor's current position. An empty cursor leaves the list
    // unchanged, and the cursor is not closed here.
    while (documentCursor.moveToNext()) {
        documents.add(
            Document(
                documentCursor.getLong(
                    documentCursor.getColumnIndex(
                        SQLiteRepository.COLUMN_ID
                    )
                ),
                documentCursor.getInt(
                    documentCursor.getColumnIndex(
                        SQLiteRepository.COLUMN_DOCUMENT_POSITION
                    )
                ),
                documentCursor.getString(
                    documentCursor.getColumnIndex(
                        SQLiteRepository.COLUMN_DOCUMENT_NAME
                    )
                ),
                documentCursor.getInt(
                    documentCursor.getColumnIndex(
                        SQLiteRepository.COLUMN_UPLOADED
                    )
                )
            )
        )
    }
}
