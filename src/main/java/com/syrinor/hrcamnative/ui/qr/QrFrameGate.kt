package com.syrinor.hrcamnative.ui.qr

import java.util.concurrent.atomic.AtomicBoolean

/**
 * QR frame gate.
 *
 * - Allows at most one decode in flight at a time.
 * - Caps decode submissions to one per [throttleMs].
 * - On an accepted scan, suppresses submissions for [cooldownMs].
 *
 * [tryAcquire]/[release] are serialized via `synchronized`.
 */
class QrFrameGate(
    private val throttleMs: Long = 150L,
    private val cooldownMs: Long = 1_500L,
) {
    /**
     * Atomic, but every read and write happens inside the synchronized methods.
     */
    private val inFlight = AtomicBoolean(false)
    /**
     * MIN_VALUE means no attempt yet, so the first frame skips the throttle check. E.g. acquired
     * at 1000 with 150 ms: frames before 1150 are refused.
     */
    private var lastAttempt = Long.MIN_VALUE
    /**
     * MIN_VALUE means no cooldown, since no time is below it. An accepted release at 2000 with
     * 1500 ms blocks until 3500.
     */
    private var cooldownUntil = Long.MIN_VALUE

    /**
     * Acquires the decode lease when the frame may be submitted. Only successful acquisitions
     * update the throttle reference time.
     */
    @Synchronized
    fun tryAcquire(nowElapsedMs: Long): Boolean {
        if (inFlight.get()) return false
        val last = lastAttempt
        // Refused frames do not move lastAttempt, so throttling counts from the last accepted
        // submission.
        if (last != Long.MIN_VALUE && nowElapsedMs < last + throttleMs) return false
        if (nowElapsedMs < cooldownUntil) return false
        lastAttempt = nowElapsedMs
        inFlight.set(true)
        return true
    }

    /**
     * Releases the decode lease. [accepted] opens a success window during which further
     * submissions are suppressed.
     */
    @Synchronized
    fun release(nowElapsedMs: Long, accepted: Boolean = false) {
        if (accepted) cooldownUntil = nowElapsedMs + cooldownMs
        inFlight.set(false)
    }
}
