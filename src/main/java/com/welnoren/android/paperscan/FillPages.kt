/*
 * Builds one Page per row of a page cursor and appends each to a list the caller owns, without
 * clearing what the list already holds. Each Page carries an id, position, file name, eight corner
 * coordinates, rotation and an original-colors value.
 */
package com.welnoren.android.paperscan

import android.database.Cursor

import com.welnoren.android.paperscan.model.Page

/**
 * Columns are found by name through getColumnIndex, so their order in the query result does not
 * matter; getColumnIndex returns -1 for a column the result lacks.
 */
internal fun fillPages(
    pageCursor: Cursor,
    pages: ArrayList<Page>
) {
    // Rows are read until moveToNext returns false, so an empty cursor adds nothing and the cursor
    // stays open for the caller.
    while (pageCursor.moveToNext()) {
        // Corners are packed x then y, corner 1 through corner 4. Index 2k therefore holds corner
        // k+1's x and index 2k+1 its y; for example, index 5 is corner 3's y.
        pages.add(
            Page(
                pageCursor.getLong(
                    pageCursor.getColumnIndex(
                        SQLiteRepository.COLUMN_PAGE_ID
                    )
                ),
                pageCursor.getInt(
                    pageCursor.getColumnIndex(
                        SQLiteRepository.COLUMN_PAGE_POSITION
                    )
                ),
                pageCursor.getString(
                    pageCursor.getColumnIndex(
                        SQLiteRepository.COLUMN_FILE_NAME
                    )
                ),
                floatArrayOf(
                    pageCursor.getFloat(
                        pageCursor.getColumnIndex(
                            SQLiteRepository.COLUMN_CORNER_1_X
                        )
                    ),
                    pageCursor.getFloat(
                        pageCursor.getColumnIndex(
                            SQLiteRepository.COLUMN_CORNER_1_Y
                        )
                    ),
                    pageCursor.getFloat(
                        pageCursor.getColumnIndex(
                            SQLiteRepository.COLUMN_CORNER_2_X
                        )
                    ),
                    pageCursor.getFloat(
                        pageCursor.getColumnIndex(
                            SQLiteRepository.COLUMN_CORNER_2_Y
                        )
                    ),
                    pageCursor.getFloat(
                        pageCursor.getColumnIndex(
                            SQLiteRepository.COLUMN_CORNER_3_X
                        )
                    ),
                    pageCursor.getFloat(
                        pageCursor.getColumnIndex(
                            SQLiteRepository.COLUMN_CORNER_3_Y
                        )
                    ),
                    pageCursor.getFloat(
                        pageCursor.getColumnIndex(
                            SQLiteRepository.COLUMN_CORNER_4_X
                        )
                    ),
                    pageCursor.getFloat(
                        pageCursor.getColumnIndex(
                            SQLiteRepository.COLUMN_CORNER_4_Y
                        )
                    )
                ),
                pageCursor.getInt(
                    pageCursor.getColumnIndex(
                        SQLiteRepository.COLUMN_ROTATION_DEGREES
                    )
                ),
                pageCursor.getInt(
                    pageCursor.getColumnIndex(
                        SQLiteRepository.COLUMN_ORIGINAL_COLORS
                    )
                )
            )
        )
    }
}
