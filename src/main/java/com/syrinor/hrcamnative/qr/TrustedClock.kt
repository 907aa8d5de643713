/*
 * Turns a stored server-time anchor into the current epoch time by adding the realtime elapsed
 * since the anchor, or reports RequiresSync.
 */
package com.syrinor.hrcamnative.qr

class TrustedClock(private val provider: TrustedTimeProvider) {
    fun now(anchor: TrustedTimeAnchor?): TrustedNow = now(anchor, provider.elapsedRealtimeMs())

    fun now(anchor: TrustedTimeAnchor?, elapsedOverrideMs: Long): TrustedNow {
        if (anchor == null) return TrustedNow.RequiresSync
        val bootCount = provider.bootCount()
        if (bootCount < 0 || anchor.bootCount < 0 || bootCount != anchor.bootCount) return TrustedNow.RequiresSync
        if (elapsedOverrideMs < anchor.elapsedRealtimeMs) return TrustedNow.RequiresSync
        // For example, serverEpochMs 1,000,000 anchored at elapsed 500 and read at elapsed 800
        // yields 1,000,300.
        return TrustedNow.Available(anchor.serverEpochMs + (elapsedOverrideMs - anchor.elapsedRealtimeMs))
    }
}
