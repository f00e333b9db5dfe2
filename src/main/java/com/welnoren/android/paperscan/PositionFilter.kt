package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

/**
 * Predicate that keeps documents whose position, not id, is in the given collection; empty input
 * matches none.
 */
internal class PositionFilter(private val positions: Collection<Int>) : (Document) -> Boolean {

    override fun invoke(document: Document): Boolean {
        return positions.contains(document.position)
    }

}
