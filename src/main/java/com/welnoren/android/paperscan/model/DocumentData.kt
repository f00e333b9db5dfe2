/*
 * Snapshot of a document's name and upload flag, built directly or from a Document, whose equality
 * compares those two properties and logs both sides at debug level.
 */
package com.welnoren.android.paperscan.model

import com.welnoren.android.paperscan.utils.Log

data class DocumentData (
    var name: String,
    var uploaded: Boolean
)
{
    val TAG = "DOCUMENT"

    constructor(document: Document) : this(
        document.name,
        document.isUploaded
    )

    /**
     * Reads each listed property from both objects and requires every pair to match, so a new
     * field only joins the comparison once its reference is added to the array.
     */
    fun equalAttributes(that: DocumentData): Boolean {
        return (arrayOf(
            DocumentData::name,
            DocumentData::uploaded).asSequence().map { att -> att.get(this) == att.get(that) }.all { it }
                )
    }

    override fun equals(other: Any?): Boolean {
        if (other is DocumentData) {
            Log.d(TAG, "$this -- $other")
            return equalAttributes(other)
        }
        return false
    }
}
