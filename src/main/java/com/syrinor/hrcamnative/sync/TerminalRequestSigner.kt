package com.syrinor.hrcamnative.sync

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * The parts of a signed terminal request. The server rebuilds the same canonical text from the
 * request line, the X-SKUD headers and the body, and checks the terminal's ECDSA signature on it.
 */
object TerminalRequestSigner {
    private val random = SecureRandom()

    /** 16 random bytes as unpadded base64url; the server refuses a nonce it has seen. */
    fun nonce(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** Lowercase hex SHA-256 of the exact body bytes. */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** One value a line, in this order, joined by "\n" with no trailing newline. */
    fun canonicalPayload(
        method: String,
        path: String,
        connectionId: String,
        siteId: Int,
        timestamp: Long,
        nonce: String,
        bodySha256: String,
    ): String = listOf(method.uppercase(), path, connectionId, siteId.toString(), timestamp.toString(), nonce, bodySha256)
        .joinToString("\n")
}
