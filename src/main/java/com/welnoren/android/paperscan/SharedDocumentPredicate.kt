/*
 * Accepts documents whose isUploaded flag is true. UnsharedDocumentPredicate is its exact
 * negation.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal object SharedDocumentPredicate :
    (Document) -> Boolean {
    override operator fun invoke(document: Document): Boolean = document.isUploaded
}
