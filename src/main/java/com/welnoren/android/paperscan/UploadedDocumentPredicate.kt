package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

/**
 * Matches documents that report themselves uploaded, using their isUploaded check.
 */
private object UploadedDocumentPredicate : (Document) -> Boolean {
    override fun invoke(document: Document): Boolean = document.isUploaded()
}
