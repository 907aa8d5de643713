/*
 * Wraps a coroutine Mutex so that suspending operations passed to runExclusive on the same
 * instance, such as the shared processWide one, run one at a time.
 */
package com.syrinor.hrcamnative.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EmployeeSyncCoordinator {
    private val mutex = Mutex()

    suspend fun <T> runExclusive(operation: suspend () -> T): T =
        mutex.withLock { operation() }

    companion object {
        val processWide = EmployeeSyncCoordinator()
    }
}
