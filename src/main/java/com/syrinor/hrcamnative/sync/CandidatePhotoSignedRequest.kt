/*
 * Pairs the signed terminal headers with the body digest they were computed over.
 */
package com.syrinor.hrcamnative.sync

data class CandidatePhotoSignedRequest(
    val headers: SignedTerminalHeaders,
    val bodyDigest: String,
)
