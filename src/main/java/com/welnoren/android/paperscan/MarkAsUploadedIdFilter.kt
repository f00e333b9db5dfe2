/*
 * Predicate that keeps documents whose id is in the given collection; an empty collection matches
 * none.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal class MarkAsUploadedIdFilter(
    val ids: Collection<Long>
) : (Document) -> Boolean {

    override fun invoke(document: Document): Boolean {
        return ids.contains(document.id)
    }

}
