/*
 * Queues one-off employee or event sync workers that wait until a network connection is available.
 * Each kind uses a fixed unique work name with REPLACE, so a new request cancels any pending or
 * running request of the same kind instead of adding a duplicate.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

object ImmediateSync {
    fun enqueueEmployeeSyncNow(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Calling this several times in quick succession can keep replacing a running sync before
        // it finishes.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "employee_sync_now",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<EmployeeSyncWorker>()
                .setConstraints(constraints)
                .build(),
        )
    }

    fun enqueueEventSyncNow(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            "event_sync_now",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<EventSyncWorker>()
                .setConstraints(constraints)
                .build(),
        )
    }
}
