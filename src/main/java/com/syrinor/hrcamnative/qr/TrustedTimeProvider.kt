/*
 * Supplies the elapsed-realtime clock and boot count that TrustedClock checks anchors against.
 */
package com.syrinor.hrcamnative.qr

interface TrustedTimeProvider {
    fun elapsedRealtimeMs(): Long
    fun bootCount(): Int
}
