/*
 * Pairs whether QR mode may be selected with whether it may actually scan.
 */
package com.syrinor.hrcamnative.ui.admin

data class QrModeAvailability(
    val canSelect: Boolean,
    val canScan: Boolean,
)
