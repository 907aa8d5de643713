/*
 * The result of a trusted-time lookup: an epoch value, or a demand to resync.
 */
package com.syrinor.hrcamnative.qr

sealed interface TrustedNow {
    data class Available(val epochMs: Long) : TrustedNow
    data object RequiresSync : TrustedNow
}
