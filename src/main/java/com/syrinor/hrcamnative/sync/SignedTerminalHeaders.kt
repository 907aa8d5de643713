/*
 * Immutable holder of the four string values for a signed terminal request.
 */
package com.syrinor.hrcamnative.sync

data class SignedTerminalHeaders(
    val connectionId: String,
    val timestamp: String,
    val nonce: String,
    val signature: String,
)
