/*
 * Status-poll body, sent with action "status" and the target site.
 */
package com.syrinor.hrcamnative.sync

data class TerminalEnrollmentStatusRequestDto(
    val action: String = "status",
    val siteId: Int,
)
