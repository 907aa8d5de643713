/*
 * Treats an attendance as a duplicate when the previous one is under a minute old.
 */
package com.syrinor.hrcamnative.attendance

object AttendanceGuards {
    const val DUPLICATE_WINDOW_MS: Long = 60_000L

    fun isRecentAttendance(
        lastTimestampMs: Long?,
        nowMs: Long,
        windowMs: Long = DUPLICATE_WINDOW_MS,
    ): Boolean {
        val last = lastTimestampMs ?: return false
        val elapsed = nowMs - last
        // A negative elapsed time is not recent.
        return elapsed in 0 until windowMs
    }
}
