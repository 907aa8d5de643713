/*
 * Enrollment request body; action defaults to register and retry to false.
 */
package com.syrinor.hrcamnative.sync

data class TerminalEnrollmentRequestDto(
    val action: String = "register",
    val installationId: String,
    val siteId: Int,
    val deviceModel: String,
    val publicKey: String,
    val retry: Boolean = false,
)
