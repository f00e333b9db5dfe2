/*
 * Launches a repository write of the given documents in the receiver scope and returns the Job, so
 * callers can join or cancel it.
 */
package com.welnoren.android.paperscan

import com.welnoren.android.paperscan.model.Document
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.markAsUploadedLauncher(
    model: DataModel,
    updated: List<Document>,
): Job {
    return launch { model.repository.updateDocuments(updated) }
}
