package com.syrinor.hrcamnative.power

/**
 * lastActivityMs is the activity time this mode was computed from.
 */
data class PowerDecision(val mode: PowerMode, val lastActivityMs: Long)

/**
 * Classify idle time into ACTIVE/DIMMED/SLEEP.
 * Guards against clock-went-backwards (lastActivity from the future) by clamping idle to 0.
 * Pure function — no Android, fully unit-testable.
 */
fun decidePowerMode(nowMs: Long, lastActivityMs: Long, dimAfterMs: Long, sleepAfterMs: Long): PowerDecision {
    val idle = if (nowMs >= lastActivityMs) nowMs - lastActivityMs else 0L
    // Sleep is tested first, so it wins when both thresholds are met. With idle 130_000 and
    // thresholds 60_000/120_000 the result is SLEEP.
    val mode = when {
        idle >= sleepAfterMs -> PowerMode.SLEEP
        idle >= dimAfterMs -> PowerMode.DIMMED
        else -> PowerMode.ACTIVE
    }
    return PowerDecision(mode, lastActivityMs)
}
