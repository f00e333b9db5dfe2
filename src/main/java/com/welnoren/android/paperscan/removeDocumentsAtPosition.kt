package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document

/**
 * Documents are kept by position, so if none matches, every selected document is removed.
 */
suspend fun DataModel.removeDocumentsAtPosition(
    selectedDocuments: List<Document>,
    clippedDocumentPosition: Int,
) {
    // removes every selected document except the one at the clipped position
    repository.removeDocuments(
        selectedDocuments
            .asSequence()
            .filterNot { it.position == clippedDocumentPosition }
            .toList()
    )
}
