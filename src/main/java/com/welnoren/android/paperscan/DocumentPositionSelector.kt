package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

/**
 * Selector that gives a document's position as an Int sort key.
 */
private object DocumentPositionSelector : (Document) -> Int {
    override fun invoke(document: Document): Int = document.position
}
