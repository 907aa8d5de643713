/*
 * Overlay state for scanning: none, a success with a name and an attendance type, or a duplicate
 * with only a name.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.attendance.AttendanceType

sealed interface ScanOverlay {
    data object None : ScanOverlay
    data class Success(val name: String, val type: AttendanceType) : ScanOverlay
    data class Duplicate(val name: String) : ScanOverlay
}
