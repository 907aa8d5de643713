/*
 * Room entity for a queued candidate photo, keyed by submission id, whose unique index on
 * employeeId allows at most one row per employee; new rows default to state PENDING with zero
 * attempts.
 */
package com.syrinor.hrcamnative.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "candidate_photo_submissions",
    indices = [Index(value = ["employeeId"], unique = true)],
)
data class CandidatePhotoSubmissionEntity(
    @PrimaryKey val submissionId: String,
    val employeeId: String,
    val siteId: Int,
    val localPhotoPath: String,
    val capturedAtMs: Long,
    val attemptCount: Int = 0,
    val state: String = "PENDING",
    val failureCode: String? = null
)
