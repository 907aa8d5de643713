/*
 * Classifies upload responses into dispositions, maps terminal error codes to enrollment statuses,
 * and decides whether the local photo may be deleted.
 */
package com.syrinor.hrcamnative.sync

import com.syrinor.hrcamnative.data.TerminalEnrollmentStatus

object CandidatePhotoUploadPolicy {
    fun forHttp(code: Int, errorCode: String?): UploadDisposition = when {
        code in 200..299 -> UploadDisposition.SUCCESS
        code == 429 || code >= 500 -> UploadDisposition.RETRY
        // This check runs after the 429 and 5xx check, so a 503 carrying terminal_pending still
        // retries, while a 403 carrying it is BLOCKED.
        errorCode?.startsWith("terminal_") == true || errorCode == "invalid_terminal_signature" ->
            UploadDisposition.BLOCKED
        code in 400..499 -> UploadDisposition.PERMANENT
        else -> UploadDisposition.RETRY
    }

    fun enrollmentStatus(errorCode: String?): TerminalEnrollmentStatus? = when (errorCode) {
        "terminal_pending" -> TerminalEnrollmentStatus.PENDING
        "terminal_rejected" -> TerminalEnrollmentStatus.REJECTED
        "terminal_revoked" -> TerminalEnrollmentStatus.REVOKED
        else -> null
    }

    /**
     * The photo is kept for RETRY and BLOCKED.
     */
    fun shouldDeleteLocalPhoto(disposition: UploadDisposition): Boolean =
        disposition == UploadDisposition.SUCCESS || disposition == UploadDisposition.PERMANENT
}
