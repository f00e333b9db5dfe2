package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.PageData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Copies corners, rotation, color flag and file name from updatedData onto a stored page, then
 * saves it in a background coroutine.
 */
fun CoroutineScope.updatePageCoroutine(model: DataModel, documentPosition: Int, pagePosition: Int, updatedData: PageData){
    val document = model.documents[documentPosition]
    // Both positions must be in range; otherwise this throws before the page is changed.
    val page = document.getPages()[pagePosition]
    page.setCorners(updatedData.corners)
    page.setRotationDegrees(updatedData.rotationDegrees)
    page.setOriginalColors(updatedData.hasOriginalColors)
    page.setFilename(updatedData.fileName)
    // Not joined, so the print below shows the in-memory edit, possibly before it is saved.
    launch {
        model.savePage(page, document)
    }

    model.printDocuments()
}
