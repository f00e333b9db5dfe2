/*
 * The new documents are inserted into the repository in one suspending call, and each is given its
 * id by matching index in the returned ids. Each moved page's repository update is then launched
 * without waiting. Finally the model's positions are reset.
 */
package com.welnoren.android.paperscan

import android.content.Context

import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.utils.genDocumentName

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Moves every page after the first into a new document of its own,
// inserted right after the original document.
internal suspend fun unclipDocument(
    model: DataModel,
    scope: CoroutineScope,
    position: Int,
    context: Context
) =
    run {
        val document = model.documents[position]
        // subList is a view of the page list, so clearing it later removes these pages from the
        // original document. A one-page document yields an empty view, and nothing is added.
        document.pages.subList(1, document.pages.size).apply pages@{
            forEach {
                // Each moved page becomes the only page of its new document, hence position 0.
                it?.position = 0
            }
            ArrayList(map {
                with(Document(0, genDocumentName(context), 0)) {
                    addPage(it)
                    this
                }
            }.toList()).apply {
                // The pages are removed only after they have been copied into the new documents.
                this@pages.clear()
                val ids = model.repository.insertDocuments(this)
                asSequence().forEachIndexed { ix, newDocument ->
                    newDocument.apply {
                        // Replaces the placeholder id 0 given in the constructor. The pages must
                        // be updated under this id.
                        id = ids.elementAt(ix)
                        scope.launch {
                            model.repository.updatePages(
                                listOf(firstPage),
                                id
                            )
                        }
                        // For example, if the original is at index 2 with pages A, B and C, B's
                        // document goes to index 3 and C's to index 4.
                        model.documents.add(position + 1 + ix, this)
                    }
                }
            }
        }
        // The insertions shifted every later document, so the stored positions must be renumbered.
        model.resetPositions()

    }
