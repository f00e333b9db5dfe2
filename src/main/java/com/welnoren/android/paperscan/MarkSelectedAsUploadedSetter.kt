/*
 * Function object that sets a document's uploaded flag to true in place, with the same body as
 * MarkAsUploadedSetter.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal object MarkSelectedAsUploadedSetter : (Document) -> Unit {

    override fun invoke(document: Document) {
        document.isUploaded = true
    }

}
