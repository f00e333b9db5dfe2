package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Page

/**
 * Removes the given page records only; dismissedPages is not cleared and files stay.
 */
suspend fun DataModel.removeDismissedPages(pages: List<Page>) {
    repository.removePages(pages)
}
