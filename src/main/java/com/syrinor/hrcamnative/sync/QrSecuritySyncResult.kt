/*
 * Result of a key sync: raw keys by id, plus the time-anchor readings.
 */
package com.syrinor.hrcamnative.sync

data class QrSecuritySyncResult(
    val keys: Map<String, ByteArray>,
    val serverEpochMs: Long,
    val elapsedRealtimeMs: Long,
    val bootCount: Int,
)
