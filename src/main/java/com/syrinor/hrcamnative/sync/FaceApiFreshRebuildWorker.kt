package com.syrinor.hrcamnative.sync

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class FaceApiFreshRebuildWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val marker = FaceApiFreshRebuildState(applicationContext)
        // Runs once per install: after the marker is set, later runs return success without
        // touching data.
        if (marker.isComplete()) return Result.success()

        // A failed reset leaves the marker unset, so the retry repeats the whole reset.
        try {
            resetLocalEmployeeFaceBuild(applicationContext)
        } catch (_: Exception) {
            return Result.retry()
        }

        return try {
            marker.markComplete()
            ImmediateSync.enqueueEmployeeSyncNow(applicationContext)
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
