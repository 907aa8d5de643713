@file:JvmName("TerminalEnrollmentWorkerKt")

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

fun enqueueTerminalEnrollment(context: Context, retryRejected: Boolean = false) {
  // Linear backoff: the nth retry waits about 15·n seconds, e.g. 15, 30, 45.
  val request = OneTimeWorkRequestBuilder<TerminalEnrollmentWorker>()
    .setInputData(workDataOf(FORCE_RETRY to retryRejected))
    .setConstraints(
      Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
    )
    .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
    .build()
  // APPEND_OR_REPLACE queues behind an active run, or replaces a chain that failed or was
  // cancelled.
  WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
    "terminal_enrollment_now",
    ExistingWorkPolicy.APPEND_OR_REPLACE,
    request
  )
}

/**
 * Must match the key the worker reads.
 */
private const val FORCE_RETRY = "force_retry"
