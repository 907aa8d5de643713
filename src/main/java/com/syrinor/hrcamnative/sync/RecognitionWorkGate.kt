/*
 * Counts recognition frames in progress so that other work can wait until none are running,
 * checking every 100 ms.
 */
package com.syrinor.hrcamnative.sync

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

class RecognitionWorkGate {
    private val activeFrames = AtomicInteger(0)

    fun beginFrame() {
        activeFrames.incrementAndGet()
    }

    /**
     * The count is clamped at zero, so an extra endFrame cannot make it negative.
     */
    fun endFrame() {
        activeFrames.updateAndGet { current -> (current - 1).coerceAtLeast(0) }
    }

    fun isIdle(): Boolean = activeFrames.get() == 0

    suspend fun awaitIdle() {
        while (!isIdle()) delay(100)
    }

    companion object {
        val processWide = RecognitionWorkGate()
    }
}
