/*
 * Outcomes for a scanned attendance code: Recorded carries the employee name and attendance type,
 * Duplicate carries only the name, and seven data-free objects name the other outcomes, so an
 * exhaustive when must cover nine cases.
 */
package com.syrinor.hrcamnative.qr

import com.syrinor.hrcamnative.attendance.AttendanceType

sealed interface QrAttendanceResult {
    data class Recorded(val employeeName: String, val type: AttendanceType) : QrAttendanceResult
    data class Duplicate(val employeeName: String) : QrAttendanceResult
    data object InvalidSignature : QrAttendanceResult
    data object Expired : QrAttendanceResult
    data object WrongSite : QrAttendanceResult
    data object AlreadyUsed : QrAttendanceResult
    data object EmployeeNotFound : QrAttendanceResult
    data object TimeSyncRequired : QrAttendanceResult
    data object Unsupported : QrAttendanceResult
}
