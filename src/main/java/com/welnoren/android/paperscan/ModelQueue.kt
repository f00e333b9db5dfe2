package com.welnoren.android.paperscan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * ModelQueue serializes model operations by running them one after another
 * from a channel consumed in the given scope.
 */
internal class ModelQueue(val scope: CoroutineScope, capacity: Int = 8) {
    // Define a Channel-based work queue.
    val workQueue = Channel<suspend () -> Unit>(capacity)

    init {
        scope.launch {
            // Process tasks from the channel.
            for (task in workQueue) {
                task()
            }
        }
    }

    /** Post a task to the queue */
    fun post(task: suspend () -> Unit) {
        // Blocks the calling thread while the channel already holds capacity tasks; after shutDown
        // the task is dropped.
        runBlocking {
            if (!workQueue.isClosedForSend) {
                workQueue.send(task)
            }
        }
    }

    fun shutDown() = scope.launch { workQueue.close() }

    /** Ensures any previous tasks are complete before returning */
    fun awaitAllTasks() = runBlocking {
        // The marker task resumes only after every earlier task has run, because one consumer
        // takes tasks in order.
        suspendCoroutine { joinUp -> post { joinUp.resume(Unit) } }
    }
}
