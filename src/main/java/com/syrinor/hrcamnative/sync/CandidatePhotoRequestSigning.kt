/*
 * Signs a candidate photo upload by hashing the photo bytes, building a canonical payload from
 * method, path, connection, site, timestamp, nonce and digest, and signing its UTF-8 bytes with
 * the given function.
 */
package com.syrinor.hrcamnative.sync

import java.io.File

object CandidatePhotoRequestSigning {
    private const val PATH = "/cameraObject/api/candidate-photo.php"

    fun create(
        photo: File,
        connectionId: String,
        siteId: Int,
        timestamp: Long = System.currentTimeMillis() / 1000,
        nonce: String = TerminalRequestSigner.nonce(),
        sign: (ByteArray) -> String,
    ): CandidatePhotoSignedRequest {
        val digest = TerminalRequestSigner.sha256(photo.readBytes())
        val payload = TerminalRequestSigner.canonicalPayload("POST", PATH, connectionId, siteId, timestamp, nonce, digest)
        return CandidatePhotoSignedRequest(
            headers = SignedTerminalHeaders(connectionId, timestamp.toString(), nonce, sign(payload.toByteArray(Charsets.UTF_8))),
            bodyDigest = digest,
        )
    }
}
