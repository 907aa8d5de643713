/*
 * Resets the stored face data of every employee once, then records that the reset is done and
 * queues an immediate employee sync. The completion marker is checked first, so later runs return
 * success without touching the database. If either the reset or the marking and enqueue step
 * throws, the worker returns retry and WorkManager runs it again later.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.syrinor.hrcamnative.data.AppDatabase

class FaceApiFreshRebuildWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val marker = FaceApiFreshRebuildState(applicationContext)
        if (marker.isComplete()) return Result.success()

        try {
            resetLocalEmployeeFaceBuild(applicationContext)
        } catch (_: Exception) {
            return Result.retry()
        }

        return try {
            // Marking is done before queuing the sync. If the enqueue fails, the retry exits at
            // the completion check and does not reset the employees again.
            marker.markComplete()
            ImmediateSync.enqueueEmployeeSyncNow(applicationContext)
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}

internal suspend fun resetLocalEmployeeFaceBuild(context: Context) {
    val dao = AppDatabase.get(context).employeeDao()
    val photoCacheCleaner = EmployeePhotoCacheCleaner()
    // Each employee's cached photo is deleted first. The record is then rewritten with the photo
    // path, embedding and descriptor fields set to null, and the policy versions and failure
    // counts set to zero.
    dao.getAll().forEach { employee ->
        photoCacheCleaner.deleteStalePhoto(employee.localPhotoPath)
        // Keep the first seven fields and clear all the others
        dao.upsert(
            employee.copy(
                localPhotoPath = null,
                embedding = null,
                embeddingSourceVersion = null,
                embeddingPolicyVersion = 0,
                embeddingFailedAt = null,
                embeddingFailureCount = 0,
                embeddingFailureReason = null,
                faceApiDescriptor = null,
                faceApiDescriptorSourceVersion = null,
                faceApiDescriptorPolicyVersion = 0,
                faceApiDescriptorFailedAt = null,
                faceApiDescriptorFailureCount = 0,
                faceApiDescriptorFailureReason = null,
            )
        )
    }
}
