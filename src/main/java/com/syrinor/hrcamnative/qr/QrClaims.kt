/*
 * Claim values; QrTokenCodec builds one only when exp equals iat plus 60.
 */
package com.syrinor.hrcamnative.qr

data class QrClaims(
    val v: Int,
    val eid: Long,
    val iat: Long,
    val exp: Long,
    val n: String,
    val kid: String
)
