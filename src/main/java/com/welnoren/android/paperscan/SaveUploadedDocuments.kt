/*
 * Persists the whole documents list, not only uploaded ones, through the repository.
 */
package com.welnoren.android.paperscan

internal suspend fun DataModel.saveUploadedDocuments(){
    repository.updateDocuments(documents)
}
