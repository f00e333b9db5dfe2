/*
 * Persists a list of changed documents through one repository update call.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

private suspend fun DataModel.persistUploaded(updated: List<Document>) {
    repository.updateDocuments(updated)
}
