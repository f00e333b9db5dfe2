package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

/**
 * Predicate that is true only for documents whose isSelected check returns true.
 */
private object SelectedDocumentCheck : (Document) -> Boolean {
    override fun invoke(document: Document): Boolean = document.isSelected()
}
