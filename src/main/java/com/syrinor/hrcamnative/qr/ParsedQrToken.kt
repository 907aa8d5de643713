/*
 * Keeps decoded claims beside the raw payload and signature bytes.
 */
package com.syrinor.hrcamnative.qr

data class ParsedQrToken(
    val claims: QrClaims,
    val payload: ByteArray,
    val signature: ByteArray
)
