/*
 * The two directions of an attendance event, entry or exit.
 */
package com.syrinor.hrcamnative.attendance

enum class AttendanceType {
    ENTRY,
    EXIT,
}
