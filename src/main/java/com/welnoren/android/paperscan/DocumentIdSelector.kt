/*
 * Function object that maps a document to its id, for any (Document) -> Long parameter.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal object DocumentIdSelector : (Document) -> Long {

    override fun invoke(document: Document): Long {
        return document.id
    }

}
