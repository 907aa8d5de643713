/*
 * Wraps coroutine bodies so that ordinary exceptions and linkage errors end the work quietly
 * instead of failing it; launchReliably applies this wrapper to each coroutine it launches.
 */
package com.syrinor.hrcamnative.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// Swallows ordinary exceptions and linkage errors; cancellation and other errors propagate.
suspend fun runReliably(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: Throwable) {
        // Cancellation must be rethrown, or a cancelled coroutine would look to its parent as if
        // it had finished normally.
        when (error) {
            is CancellationException -> throw error
            is Exception,
            is LinkageError -> Unit
            else -> throw error
        }
    }
}

fun CoroutineScope.launchReliably(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
): Job =
    launch(context) {
        runReliably { block() }
    }
