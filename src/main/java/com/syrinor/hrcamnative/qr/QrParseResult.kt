/*
 * Parse outcome: a usable token or a short failure reason label.
 */
package com.syrinor.hrcamnative.qr

sealed interface QrParseResult {
    data class Valid(val token: ParsedQrToken) : QrParseResult
    data class Invalid(val reason: String) : QrParseResult
}
