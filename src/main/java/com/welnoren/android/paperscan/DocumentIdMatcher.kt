package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

/**
 * Predicate that matches documents whose id occurs in the given collection of ids.
 */
private class DocumentIdMatcher(private val ids: Collection<Long>) : (Document) -> Boolean {
    override fun invoke(document: Document): Boolean = ids.contains(document.id)
}
