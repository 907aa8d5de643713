/*
 * Lists the two attendance modes, which AttendanceModeStore saves and restores by name.
 */
package com.syrinor.hrcamnative.data

enum class AttendanceMode {
    FACE,
    QR,
}
