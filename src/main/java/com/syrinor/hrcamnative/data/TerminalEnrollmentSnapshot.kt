/*
 * Holds one enrollment reading; defaults mean no site, an empty connection id and UNREGISTERED.
 */
package com.syrinor.hrcamnative.data

data class TerminalEnrollmentSnapshot(
    val siteId: Int = 0,
    val connectionId: String = "",
    val status: TerminalEnrollmentStatus = TerminalEnrollmentStatus.UNREGISTERED,
    val lastError: String? = null
)
