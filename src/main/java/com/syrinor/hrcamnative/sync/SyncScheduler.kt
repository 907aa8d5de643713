package com.syrinor.hrcamnative.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {

    /**
     * Schedules the periodic background workers and enqueues the one-time jobs.
     * Employee, event and terminal enrollment sync run every 15 minutes on a network;
     * retention cleanup runs once per day.
     */
    fun schedule(context: Context) {
        // Shared by the sync workers, which then only run while a network is connected.
        val networkConstraint = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val wm = WorkManager.getInstance(context)

        // Cancel the old embedding recovery work under both of its unique names.
        wm.cancelUniqueWork("embedding_recovery")
        // Cancelling a unique name with no queued work does nothing, so this is safe on every
        // call.
        wm.cancelUniqueWork("embedding_recovery_now")

        // Fifteen minutes is the shortest periodic interval WorkManager allows. KEEP leaves
        // existing work untouched, so repeated calls don't reset the schedule.
        wm.enqueueUniquePeriodicWork(
            "employee_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<EmployeeSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(networkConstraint)
                .build()
        )

        wm.enqueueUniquePeriodicWork(
            "event_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<EventSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(networkConstraint)
                .build()
        )

        // No network constraint, since cleanup only touches local files and the database.
        wm.enqueueUniquePeriodicWork(
            "retention",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RetentionWorker>(1, TimeUnit.DAYS).build()
        )

        // UPDATE applies changes to this request without resetting the current schedule.
        wm.enqueueUniquePeriodicWork(
            "terminal_enrollment",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<TerminalEnrollmentWorker>(15, TimeUnit.MINUTES)
                .setConstraints(networkConstraint)
                .build()
        )

        // One-time FaceAPI rebuild; kept as is if already queued.
        wm.enqueueUniqueWork(
            "face_api_fresh_rebuild",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<FaceApiFreshRebuildWorker>().build(),
        )

        // Sync employees right away instead of waiting for the periodic worker.
        ImmediateSync.enqueueEmployeeSyncNow(context)
        enqueueTerminalEnrollment(context)
        enqueueCandidatePhotoUpload(context)
    }
}
