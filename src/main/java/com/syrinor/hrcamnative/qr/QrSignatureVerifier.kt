/*
 * Returns whether an Ed25519 signature over the payload verifies under the public key, turning
 * Tink's GeneralSecurityException into false.
 */
package com.syrinor.hrcamnative.qr

import com.google.crypto.tink.subtle.Ed25519Verify

import java.security.GeneralSecurityException

object QrSignatureVerifier {
    fun verify(publicKey: ByteArray, payload: ByteArray, signature: ByteArray): Boolean {
        return try {
            Ed25519Verify(publicKey).verify(signature, payload)
            true
        } catch (_: GeneralSecurityException) {
            false
        }
    }
}
