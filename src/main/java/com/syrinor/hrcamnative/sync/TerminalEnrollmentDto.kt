/*
 * Enrollment response data; every field has a default, and pollAfterSeconds defaults to null.
 */
package com.syrinor.hrcamnative.sync

data class TerminalEnrollmentDto(
    val ok: Boolean = false,
    val connectionId: String = "",
    val status: String = "",
    val pollAfterSeconds: Int? = null,
)
