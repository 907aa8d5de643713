package com.syrinor.hrcamnative.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.AttendanceRepository
import kotlinx.coroutines.flow.first

/**
 * Pushes pending attendance events in the background. It does nothing and reports success when no
 * server URL or positive site ID is set; otherwise it runs EventSyncService with the configured
 * site as the fallback.
 */
class EventSyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val config = AppConfigStore(applicationContext).config.first()
        if (config.serverUrl.isBlank() || config.siteId <= 0) return Result.success()
        val db = AppDatabase.get(applicationContext)
        return try {
            val svc = EventSyncService(ApiClient.create(), AttendanceRepository(db.attendanceDao()))
            // The pushed count is ignored, so success is reported even when some posts failed.
            // Those events stay unsynced, and only a thrown exception leads to a retry.
            svc.pushPending(config.serverUrl, config.siteId)
            Result.success()
        } catch (e: Exception) { Result.retry() }
    }
}
