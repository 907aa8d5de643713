/*
 * Sealed set of scan effects, whose only case is PlaySuccess.
 */
package com.syrinor.hrcamnative.ui.qr

sealed interface QrScanEffect {
    data object PlaySuccess : QrScanEffect
}
