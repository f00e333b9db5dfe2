/*
 * Plain holder of page display details, with every field defaulting to empty, zero or false so it
 * can be built before values are known.
 */
package com.welnoren.android.paperscan.model

data class PageInfo (
    var filename: String = "",
    var documentNameIfChanged: String = "",
    var documentIndex: Int = 0,
    var documentSize: Int = 0,
    var isDocumentUploaded: Boolean = false,
    var isHavingMultiplePages: Boolean = false,
    var isDocumentSelected: Boolean = false
    )
