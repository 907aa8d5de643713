/*
 * A WorkManager job that deletes one candidate photo whose path arrives as input data, and retries
 * until the deletion reports success.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.syrinor.hrcamnative.candidate.CandidatePhotoFileStore

class CandidatePhotoCleanupWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Without a path there is nothing to delete, so the job fails outright instead of
        // retrying.
        val path = inputData.getString("candidate_photo_cleanup_path")
            ?: return Result.failure()
        val deleted = runCatching {
            CandidatePhotoFileStore(applicationContext).delete(path)
        }.getOrDefault(false)
        return if (deleted) Result.success() else Result.retry()
    }
}
