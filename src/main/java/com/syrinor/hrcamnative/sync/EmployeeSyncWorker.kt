/*
 * Runs one background sync pass: it reads the stored config, attempts a best-effort QR security
 * sync, runs an incremental employee sync, and then queues an immediate event sync. Only a failed
 * employee sync or a failed enqueue asks WorkManager to retry.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.EmployeeRepository
import kotlinx.coroutines.flow.first

class EmployeeSyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val config = AppConfigStore(applicationContext).config.first()
        // A device with no server URL or positive site ID reports success rather than retry, so
        // WorkManager does not back off and retry while setup is incomplete.
        if (config.serverUrl.isBlank() || config.siteId <= 0) return Result.success()
        val database = AppDatabase.get(applicationContext)

        // QR security sync is best-effort; its failure does not block the employee sync
        runCatching {
            QrSecuritySyncService(applicationContext).sync(config.serverUrl)
        }

        try {
            val api = ApiClient.create()
            val repo = EmployeeRepository(database.employeeDao())
            val stateStore = SyncStateStore(applicationContext)
            val syncService = EmployeeSyncService(api, repo, stateStore)
            syncService.incremental(config.serverUrl, config.siteId)
        } catch (e: Exception) {
            // Returning here skips the enqueue below, so no event sync is queued from a run whose
            // employee sync failed.
            return Result.retry()
        }

        return try {
            ImmediateSync.enqueueEventSyncNow(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
