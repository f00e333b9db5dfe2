/*
 * Predicate that matches documents that are selected and not yet flagged as uploaded.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal object SelectedNotUploadedFilter : (Document) -> Boolean {

    override fun invoke(document: Document): Boolean {
        return document.isSelected && !document.isUploaded
    }

}
