package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

/**
 * Predicate that is true for documents whose isUploaded check returns true.
 */
private object SharedDocumentCheck : (Document) -> Boolean {
    override fun invoke(document: Document): Boolean = document.isUploaded()
}
