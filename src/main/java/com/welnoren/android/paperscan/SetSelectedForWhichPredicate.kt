/*
 * Wraps any document predicate in a named class. Invoking it returns the wrapped predicate's
 * result unchanged.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal class SetSelectedForWhichPredicate(private val predicate: (Document) -> Boolean) :
    (Document) -> Boolean {
    override operator fun invoke(document: Document): Boolean = predicate.invoke(document)
}
