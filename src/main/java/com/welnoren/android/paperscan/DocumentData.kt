/*
 * Mutable per-document state keyed by a fixed id: upload and selection flags, position, last
 * event, file name.
 */
package com.welnoren.android.paperscan

class DocumentData(val id: Long) {

    var uploaded: Boolean = false
    var selected = false
    var position: Int = 0

    var eventState = DOCUMENT_EVENT.INSERTED

    var fileName: String = ""


    enum class DOCUMENT_EVENT { INSERTED, REMOVED, MODIFIED }
}
