/*
 * Merges the pages of every selected document into a rebuilt copy of the document at the given
 * position, then swaps that copy into the in-memory list and drops the other selected documents.
 * The repository updates are launched in the caller's scope and not awaited here. They may still
 * be running when the list edits finish, so the caller must wait on the scope before it reads
 * settled data.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.utils.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClipDocumentsWorker(
    private val model: DataModel,
    private val clippedDocumentPosition: Int
) {

    suspend fun run(scope: CoroutineScope) {
        // Built only from the target's id, position and name; pages are appended below.
        val clipped = Document(
            model.documents[clippedDocumentPosition].id,
            model.documents[clippedDocumentPosition].position,
            model.documents[clippedDocumentPosition].name,
            -1
        )

        val selectedElements = model.selectedElements

        for (element in selectedElements) {
            // move the pages of every selected document into the clipped one
            for (page in element.pages) {
                clipped.addPage(page)
                // The page's position becomes its index after the append, so the third page added
                // gets position 2.
                page.position = clipped.pages.size - 1
            }
            scope.launch {
                model.updateDocumentPages(element, clipped)
            }
        }

        scope.launch {
            model.removeDocumentsAtPosition(selectedElements, clippedDocumentPosition)
        }

        scope.launch {
            model.updateClippedDocument(clipped)
        }

        Log.d(
            model.TAG,
            "clipped document -- position: $clippedDocumentPosition, size: ${clipped.size()}"
        )

        // Replacing the entry in place keeps the clipped document at the same index.
        model.documents.removeAt(clippedDocumentPosition)
        model.documents.add(clippedDocumentPosition, clipped)
        // Removes every selected document except the one whose position equals the target's,
        // because the target's old entry was already replaced above.
        model.documents.removeAll(selectedElements.filter { doc -> doc.position != clippedDocumentPosition })
        model.resetPositions()
    }
}
