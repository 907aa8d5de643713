/*
 * The candidate photo upload response; by default it is not accepted and has no submission ID or
 * status.
 */
package com.syrinor.hrcamnative.sync

data class CandidatePhotoUploadDto(
    val accepted: Boolean = false,
    val submissionId: String? = null,
    val status: String? = null,
)
