/*
 * Removes the records of every page in the given document.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

suspend fun DataModel.removeDocumentPages(document: Document) {
    repository.removePages(document.pages)
}
