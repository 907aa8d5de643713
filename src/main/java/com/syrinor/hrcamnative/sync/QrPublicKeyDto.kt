/*
 * One public key entry from the server's key list.
 */
package com.syrinor.hrcamnative.sync

data class QrPublicKeyDto(val keyId: String, val algorithm: String, val publicKey: String)
