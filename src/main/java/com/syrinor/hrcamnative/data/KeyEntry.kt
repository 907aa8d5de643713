package com.syrinor.hrcamnative.data

/**
 * Holds one key id with its base64url public key.
 */
internal data class KeyEntry(
    val keyId: String,
    val publicKeyBase64Url: String,
)
