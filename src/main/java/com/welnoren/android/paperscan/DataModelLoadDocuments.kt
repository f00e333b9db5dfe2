/*
 * Rebuilds the in-memory documents list from the repository in position order, attaching each
 * document's pages sorted by position, then prints the result.
 */
package com.welnoren.android.paperscan

internal suspend fun DataModel.loadDocumentsWithPages() {
        // Clearing first stops a reload from appending duplicates.
        documents.clear()
        documents.addAll(repository.getDocuments().sortedBy { it.position })
        documents.forEach { document ->
            repository.getPages(document.id).sortedBy { it.position }.forEach { page ->
                document.addPage(page)
            }
        }
    printDocuments()
}
