/*
 * Declares a suspend contract for storing, changing, removing and reading documents and their
 * pages, where each page operation except removal is tied to one document id.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.Page

// We define all the repository operations
interface AppRepository {
    suspend fun insertDocuments(documents: Collection<Document>): Collection<Long>
    suspend fun updateDocuments(documents: Collection<Document>)
    suspend fun removeDocuments(documents: Collection<Document>)
    suspend fun getDocuments(): ArrayList<Document>

    suspend fun insertPages(pages: Collection<Page>, documentId: Long): Collection<Long>
    suspend fun updatePages(pages: Collection<Page>, documentId: Long)
    suspend fun removePages(pages: Collection<Page>)
    suspend fun getPages(documentId: Long): ArrayList<Page>

    /**
     * Nested exception that carries only a message string.
     */
    class DataBaseException(message: String): Exception(message)
}
