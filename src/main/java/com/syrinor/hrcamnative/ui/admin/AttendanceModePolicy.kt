/*
 * Decides QR attendance availability: the mode is always selectable, but scanning, and enabling
 * QR, need both keys and trusted time.
 */
package com.syrinor.hrcamnative.ui.admin

object AttendanceModePolicy {
    fun availability(hasKeys: Boolean, trustedTime: Boolean): QrModeAvailability = QrModeAvailability(
        canSelect = true,
        canScan = hasKeys && trustedTime,
    )

    fun canEnableQr(hasKeys: Boolean, trustedTime: Boolean): Boolean = availability(hasKeys, trustedTime).canScan
}
