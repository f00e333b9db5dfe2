/*
 * Launches a repository write of documents the caller has already changed; no Job is returned, so
 * the write cannot be awaited or cancelled.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.markSelectedAsUploaded(
    model: DataModel,
    changed: List<Document>
) {
    launch { model.repository.updateDocuments(changed) }
}
