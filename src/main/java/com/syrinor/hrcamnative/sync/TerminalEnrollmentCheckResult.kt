/*
 * Pairs a terminal enrollment status with an accompanying message string.
 */
package com.syrinor.hrcamnative.sync

import com.syrinor.hrcamnative.data.TerminalEnrollmentStatus

data class TerminalEnrollmentCheckResult(
    val status: TerminalEnrollmentStatus,
    val message: String,
)
