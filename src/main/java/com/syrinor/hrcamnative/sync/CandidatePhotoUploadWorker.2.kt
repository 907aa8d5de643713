package com.syrinor.hrcamnative.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * REPLACE cancels any enqueued or running upload under WORK_NAME, so only the newest request is
 * kept.
 */
internal val CANDIDATE_PHOTO_WORK_POLICY = ExistingWorkPolicy.REPLACE
private const val WORK_NAME = "candidate_photo_upload"
private const val CLEANUP_PATH = "candidate_photo_cleanup_path"

/**
 * Enqueues a network-constrained [CandidatePhotoUploadWorker] under the unique name
 * [WORK_NAME], replacing any pending request with that name.
 */
fun enqueueCandidatePhotoUpload(context: Context) {
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
    // Exponential backoff from 30 seconds doubles the delay on each retry: 30 s, 60 s, 120 s, and
    // so on.
    val request = OneTimeWorkRequestBuilder<CandidatePhotoUploadWorker>()
        .setConstraints(constraints)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
        WORK_NAME,
        CANDIDATE_PHOTO_WORK_POLICY,
        request,
    )
}

/**
 * Enqueues a [CandidatePhotoCleanupWorker] for [path]. Uniquely named per [submissionId];
 * an already enqueued cleanup with the same name is kept.
 */
internal fun enqueueCandidatePhotoCleanup(context: Context, submissionId: String, path: String) {
    // Unlike the upload, cleanup has no network constraint.
    val request = OneTimeWorkRequestBuilder<CandidatePhotoCleanupWorker>()
        .setInputData(workDataOf(CLEANUP_PATH to path))
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    // KEEP means a second call for the same submissionId is dropped while the first is pending,
    // even if its path differs.
    WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
        "candidate_photo_cleanup_$submissionId",
        ExistingWorkPolicy.KEEP,
        request,
    )
}
