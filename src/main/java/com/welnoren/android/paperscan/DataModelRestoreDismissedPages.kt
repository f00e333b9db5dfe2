/*
 * Hands restoring the page positions of the document at documentPosition over to the DataModel.
 */
package com.welnoren.android.paperscan

internal fun restoreDismissedPagePositions(model: DataModel, documentPosition: Int) {
    model.restorePagePositions(documentPosition)
}
