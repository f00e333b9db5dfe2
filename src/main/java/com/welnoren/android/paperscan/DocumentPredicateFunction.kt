package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

/**
 * Wraps any document predicate in a named function type and hands each call to it unchanged.
 */
private class DocumentPredicateFunction(private val predicate: (Document) -> Boolean) : (Document) -> Boolean {
    override fun invoke(document: Document): Boolean = predicate(document)
}
