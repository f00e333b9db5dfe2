/*
 * A function object that returns a page's position, which may be null.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Page

internal object PagePositionSelector : (Page) -> Int? {
    override fun invoke(page: Page): Int? {
        return page.position
    }
}
