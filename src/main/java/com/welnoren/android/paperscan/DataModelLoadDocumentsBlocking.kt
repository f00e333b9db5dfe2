/*
 * Same reload as the plain loader: documents and their pages are attached in position order and
 * printed, then positions are reset.
 */
package com.welnoren.android.paperscan

internal suspend fun DataModel.loadDocumentsWithPagesAndPositions() {
        documents.clear()
        documents.addAll(repository.getDocuments().sortedBy { it.position })
        documents.forEach { document ->
            repository.getPages(document.id).sortedBy { it.position }.forEach { page ->
                document.addPage(page)
            }
        }
    printDocuments()
    // Runs only after every page is attached to its document.
    resetPositions()
}
