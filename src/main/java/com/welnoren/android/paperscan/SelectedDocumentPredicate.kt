package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

/**
 * Matches documents that report themselves selected, using their isSelected check.
 */
private object SelectedDocumentPredicate : (Document) -> Boolean {
    override fun invoke(document: Document): Boolean = document.isSelected()
}
