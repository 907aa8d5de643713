package com.syrinor.hrcamnative.data

/**
 * Retention window for locally held events.
 */
object RetentionPolicy {
    /**
     * Default number of days to keep.
     */
    const val DEFAULT_RETENTION_DAYS: Int = 7

    /** Timestamp that lies `retentionDays` days before `nowMs`. */
    fun cutoffMs(nowMs: Long, retentionDays: Int = DEFAULT_RETENTION_DAYS): Long {
        // Long arithmetic avoids Int overflow past about 24 days; 7 days is 604,800,000 ms.
        val windowMs = retentionDays.toLong() * 24L * 60L * 60L * 1000L
        return nowMs - windowMs
    }
}
