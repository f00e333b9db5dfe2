package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

/**
 * Returns each document's position as an Int key for position-based ordering.
 */
private object IdsPositionSelector : (Document) -> Int {
    override fun invoke(document: Document): Int = document.position
}
