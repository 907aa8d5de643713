/*
 * Alternates attendance types: no previous record or an exit yields entry, and an entry yields
 * exit.
 */
package com.syrinor.hrcamnative.attendance

object AttendanceRules {
    fun nextType(lastType: AttendanceType?): AttendanceType {
        return if (lastType == null || lastType == AttendanceType.EXIT) {
            AttendanceType.ENTRY
        } else {
            AttendanceType.EXIT
        }
    }
}
