/*
 * Moves a page within one document's page list, then gives each listed index its new position and
 * saves those pages one by one.
 */
package com.welnoren.android.paperscan

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun DataModel.movePageItems(
    documentPosition: Int,
    fromPosition: Int,
    toPosition: Int,
    positions: List<Int>,
) {
    val document = documents[documentPosition]
    val pages = document.pages
    moveItem(fromPosition, toPosition, pages)
    restorePagePositions(documentPosition)
    // Store the new position of every affected page
    positions.forEach { position ->
        document.pages[position].position = position
        // coroutineScope waits for its launched save, so pages are written one at a time in list
        // order and a failure reaches the caller.
        coroutineScope {
            launch {
                repository.updatePages(
                    listOf(document.pages[position]),
                    document.id
                )
            }
        }
    }
}
