package com.syrinor.hrcamnative.data

/**
 * Visible only inside this file; holds one key id with its base64url public key.
 */
private data class KeyEntry(
    val keyId: String,
    val publicKeyBase64Url: String,
)
