/*
 * Writes one changed document back through the repository as a one-element list.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

internal suspend fun updateDocumentInRepository(model: DataModel, updatedDocument: Document) {
    model.repository.updateDocuments(listOf(updatedDocument))
}
