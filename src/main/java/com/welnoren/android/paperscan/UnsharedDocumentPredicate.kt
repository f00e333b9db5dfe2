/*
 * Accepts only documents whose isUploaded flag is false, the opposite of SharedDocumentPredicate.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal object UnsharedDocumentPredicate :
    (Document) -> Boolean {
    override fun invoke(document: Document): Boolean = !document.isUploaded
}
