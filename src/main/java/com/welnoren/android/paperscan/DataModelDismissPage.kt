/*
 * Forwards a dismissed document's position to restorePagePositions on the data model.
 */
package com.welnoren.android.paperscan

internal fun DataModel.restorePageAfterDismiss(documentPosition: Int) {
    restorePagePositions(documentPosition)
}
