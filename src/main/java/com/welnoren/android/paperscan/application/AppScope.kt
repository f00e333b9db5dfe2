/*
 * Provides a coroutine scope on Dispatchers.Default under one SupervisorJob, so a failing child
 * coroutine does not cancel its siblings.
 */
package com.welnoren.android.paperscan.application

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppScope: CoroutineScope {

    private val job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = job+Dispatchers.Default
}
