/*
 * Deletes photo files older than a retention cutoff from disk, then deletes old synced rows
 * through the DAO.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.RetentionPolicy
import java.io.File

class RetentionWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val dao = AppDatabase.get(applicationContext).attendanceDao()
        val cutoff = RetentionPolicy.cutoffMs(System.currentTimeMillis())

        val paths = dao.photoPathsOlderThan(cutoff)
        // Missing files are skipped, and a failure on one file is swallowed so the remaining paths
        // are still processed.
        paths.forEach { path -> runCatching { File(path).takeIf { it.exists() }?.delete() } }

        // Runs after the file deletion, so the paths are read before the rows go.
        dao.deleteOldSynced(cutoff)
        return ListenableWorker.Result.success()
    }
}
