/*
 * Saves one edited page by handing it to the repository under its owning document's id.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.Page

internal suspend fun DataModel.savePage(updatedPage: Page, currentDocument: Document){
    // Wrapped in a one-element list, so each call writes exactly one page.
    repository.updatePages(listOf(updatedPage), currentDocument.getId())
}
