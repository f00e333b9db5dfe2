/*
 * A predicate that accepts every document, so filtering with it keeps them all.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal object SelectAllPredicate : (Document) -> Boolean {
    override fun invoke(document: Document): Boolean = true
}
