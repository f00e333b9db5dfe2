package com.welnoren.android.paperscan

/**
 * Removes page records only; dismissedPages is not cleared and files stay.
 */
suspend fun DataModel.removeDismissedPages() {
    repository.removePages(dismissedPages)
}
