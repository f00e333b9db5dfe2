package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

/**
 * Orders documents ascending by index, using compareValues on the two index values.
 */
private class DocumentIndexComparator : Comparator<Document> {
    override fun compare(o1: Document, o2: Document): Int = compareValues(o1.index, o2.index)
}
