/*
 * The outcome of recording: the stored type, or a skipped duplicate.
 */
package com.syrinor.hrcamnative.attendance

sealed class RecordResult {
    data class Recorded(val type: AttendanceType) : RecordResult()
    object DuplicateIgnored : RecordResult()
}
