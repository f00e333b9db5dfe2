/*
 * Mutable document model holding an ordered page list plus selection state, where index only keeps
 * a value while selected, and equality is checked against a Document by id, name and upload flag.
 */
package com.welnoren.android.paperscan.model

class DocumentK (id: Long, position: Int, name: String, isUploaded: Int ) {
    constructor(position: Int, name: String, isUploaded: Int) : this(0L, position, name, isUploaded)
    var id = id
    var position = position
    var name = name
    /**
     * Any integer above zero counts as uploaded, so 0 or a negative value gives false.
     */
    var isUploaded = isUploaded > 0
    var pages: ArrayList<Page> = ArrayList()
    var index = -1

    // deselecting resets index to -1
    var selected = false
        set(value) {
            if (!value) index = -1
            field = value
        }
    val size get() = pages.size
    /**
     * first and last throw on an empty page list, unlike getPage, which returns null for
     * out-of-range positions.
     */
    val firstPage get() = pages.first()
    val lastPage get() = pages.last()
    val filenamePDF get() = name
    fun addPage(page: Page) {
        pages.add(page)
    }
    fun addPage(page: Page, index: Int) {
        pages.add(index, page)
    }

    fun getPage(whichPage: Int): Page? {
        // With three pages, 0 to 2 return a page, while 3 or -1 return null.
        return if (whichPage >= 0 && whichPage < size) pages.get(whichPage)
        else null
    }

    // does not compare the pages
    override fun equals(other: Any?): Boolean {
        // Only a Document argument can match, so another DocumentK never compares equal.
        return when (other) {
            is Document -> id == other.id && DocumentData(name, isUploaded) == DocumentData(other)
            else -> false
        }
    }


}
