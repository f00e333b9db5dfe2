/*
 * Snapshot of a page's crop corners, rotation, color mode and file name, compared field by field
 * with another snapshot, with the corner array matched by content rather than by reference.
 */
package com.welnoren.android.paperscan.model

data class PageData (
    var corners: FloatArray,
    var rotationDegrees: Int,
    var hasOriginalColors: Boolean,
    var fileName: String
) {
    val TAG = "PAGE"

    constructor(page: Page) : this(
        page.corners,
        page.rotationDegrees,
        page.hasOriginalColors(),
        page.filename
    )

    /**
     * Two snapshots with equal rotation, colors and file name but corners [0,0,1,1] and [0,0,1,2]
     * are unequal.
     */
    fun equalAttributes(that: PageData): Boolean {
        return ( (arrayOf(
            PageData::rotationDegrees,
            PageData::hasOriginalColors,
            PageData::fileName
            ).asSequence().map { att -> att.get(this) == att.get(that) }.all { it }
            && this.corners.contentEquals(that.corners) /* corners are compared by content */ ) )
    }

    override fun equals(other: Any?): Boolean {
        if (other is PageData) {
            print("$this -- $other")
            return equalAttributes(other)
        }
        return false
    }
}
