/*
 * Predicate object that returns true for every document, whatever its contents.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal object UnselectAllDocuments : (Document) -> Boolean {
    override fun invoke(it: Document): Boolean {
        return true
    }
}
