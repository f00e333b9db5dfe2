/*
 * Exposes the repository's document and page operations as CompletableFuture results for callers
 * that don't use coroutines. Each method starts its own coroutine in GlobalScope on the default
 * dispatcher and calls the matching repository method once. The future then completes with that
 * method's result or exception.
 */
package com.welnoren.android.paperscan.scancore

import com.welnoren.android.paperscan.AppRepository
import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.Page
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future

class RepositoryBridge(val repository: AppRepository) {

    fun updateDocuments(
        documents: Collection<Document>
    ): CompletableFuture<Unit> = GlobalScope.future { repository.updateDocuments(documents) }

    fun updatePages(
        pages: Collection<Page>,
        documentId: Long
    ): CompletableFuture<Unit> = GlobalScope.future { repository.updatePages(pages, documentId) }

    /**
     * The future carries the repository's returned id collection unchanged.
     */
    fun insertDocuments(
        documents: Collection<Document>
    ): CompletableFuture<Collection<Long>> = GlobalScope.future { repository.insertDocuments(documents) }

    fun insertPages(
        pages: Collection<Page>,
        documentId: Long
    ): CompletableFuture<Collection<Long>> = GlobalScope.future { repository.insertPages(pages, documentId) }

    fun removeDocuments(
        documents: Collection<Document>
    ): CompletableFuture<Unit> = GlobalScope.future { repository.removeDocuments(documents) }

    fun removePages(pages: Collection<Page>): CompletableFuture<Unit> = GlobalScope.future { repository.removePages(pages) }

    /**
     * No lifecycle owns these coroutines: cancelling the returned future cancels its coroutine,
     * and otherwise the work runs to completion.
     */
    fun getPages(documentId: Long): CompletableFuture<ArrayList<Page>> = GlobalScope.future { repository.getPages(documentId) }

    fun getDocuments(): CompletableFuture<ArrayList<Document>> = GlobalScope.future { repository.getDocuments() }
}
