/*
 * A server epoch time paired with the elapsed-realtime reading and boot count captured with it.
 */
package com.syrinor.hrcamnative.qr

data class TrustedTimeAnchor(
    val serverEpochMs: Long,
    val elapsedRealtimeMs: Long,
    val bootCount: Int,
)
