/*
 * A function object that accepts only documents whose isSelected flag is true.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal object PrintSelectionPredicate :
    (Document) -> Boolean {
    override operator fun invoke(document: Document): Boolean = document.isSelected
}
