/*
 * Compares two documents by their position fields, giving an ascending order when used to sort.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

class DismissedPositionComparator : Comparator<Document> {
    override fun compare(o1: Document, o2: Document): Int {
        return compareValues(o1.position, o2.position)
    }
}
