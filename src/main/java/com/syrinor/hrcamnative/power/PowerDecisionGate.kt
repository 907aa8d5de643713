/*
 * Tracks the last activity timestamp and a rising request id under one lock, so only the latest
 * request built from the current timestamp counts as current.
 */
package com.syrinor.hrcamnative.power

class PowerDecisionGate(initialLastActivityMs: Long) {
    private var currentLastActivityMs = initialLastActivityMs
    private var latestRequestId = 0L

    val lastActivityMs: Long
        @Synchronized get() = currentLastActivityMs

    @Synchronized
    fun bumpActivity(nowMs: Long): QueuedPowerDecision {
        currentLastActivityMs = nowMs
        return queueLocked(PowerDecision(PowerMode.ACTIVE, nowMs))
    }

    @Synchronized
    fun queueIfFresh(decision: PowerDecision): QueuedPowerDecision? {
        // A decision from an older timestamp is dropped: 1000 after a bump to 5000 returns null.
        if (decision.lastActivityMs != currentLastActivityMs) return null
        return queueLocked(decision)
    }

    @Synchronized
    fun isCurrent(request: QueuedPowerDecision): Boolean =
        request.requestId == latestRequestId &&
            request.decision.lastActivityMs == currentLastActivityMs

    private fun queueLocked(decision: PowerDecision): QueuedPowerDecision =
        QueuedPowerDecision(decision, ++latestRequestId)
}
