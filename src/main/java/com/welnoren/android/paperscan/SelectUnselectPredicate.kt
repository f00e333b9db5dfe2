/*
 * Accepts selected documents. Its test, reading isSelected, is the same as
 * PrintSelectionPredicate's.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal object SelectUnselectPredicate :
    (Document) -> Boolean {
    override operator fun invoke(document: Document): Boolean = document.isSelected
}
