package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.DocumentData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Copies name and upload flag into the in-memory document, then starts a repository write in a
 * coroutine.
 */
fun CoroutineScope.updateDocumentCoroutine(model: DataModel, documentPosition: Int, updatedData: DocumentData){
    // An out-of-range position throws here, before anything is changed.
    val document = model.documents[documentPosition]
    document.updateName(updatedData.name)
    document.setUploaded(updatedData.uploaded)
    // The Job is not kept or joined, so the print below may run before the write finishes.
    launch{
        updateDocumentInRepository(model, document)
    }
    model.printDocuments()
}
