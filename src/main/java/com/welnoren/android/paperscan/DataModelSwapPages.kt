/*
 * Swaps two pages within one document in memory. It then rewrites their position fields to match
 * their new indices and saves only those two pages to the repository in the background.
 */
package com.welnoren.android.paperscan

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun swapPages(model: DataModel, scope: CoroutineScope, documentPosition: Int, pagePosition0: Int, pagePosition1: Int) = run {
    val document = model.documents[documentPosition]
    Collections.swap(document.pages, pagePosition0, pagePosition1)
    // Collections.swap moves the objects but not their stored position fields. Without these two
    // assignments the saved order would stay unchanged.
    document.pages[pagePosition0].position = pagePosition0
    document.pages[pagePosition1].position = pagePosition1
    // The write is launched rather than awaited, so the in-memory list changes before the
    // repository update finishes.
    scope.launch { model.repository.updatePages(listOf(document.pages[pagePosition0], document.pages[pagePosition1]), document.id) }
}
