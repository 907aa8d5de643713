/*
 * Server response with its current clock string and the public keys.
 */
package com.syrinor.hrcamnative.sync

data class QrPublicKeysDto(val serverTime: String, val keys: List<QrPublicKeyDto>)
