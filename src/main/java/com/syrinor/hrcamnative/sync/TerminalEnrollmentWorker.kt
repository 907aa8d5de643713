/*
 * Enrolls this terminal with the configured server and then polls its approval state as
 * WorkManager work. doWork reads the stored config and enrollment status and sends one of two
 * requests: a plain enrollment request, or a status poll signed with the terminal's identity key.
 * It saves the server's answer, queues candidate photo uploads on approval, and returns retry
 * while the answer is pending or on failure. enqueueTerminalEnrollment starts this work under one
 * unique name and passes it the force_retry flag.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context
import android.os.Build

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.google.gson.Gson
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.TerminalEnrollmentPolicy
import com.syrinor.hrcamnative.data.TerminalEnrollmentStatus
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore
import com.syrinor.hrcamnative.data.TerminalIdentityStore

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import kotlinx.coroutines.flow.first

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class TerminalEnrollmentWorker(
  ctx: Context,
  params: WorkerParameters
) : CoroutineWorker(ctx, params) {
  override suspend fun doWork(): Result {
    val config = AppConfigStore(applicationContext).config.first()
    // A missing server URL or site id ends the work as success, so nothing retries until the work
    // is enqueued again.
    if (config.serverUrl.isBlank() || config.siteId <= 0) return Result.success()
    val store = TerminalEnrollmentStore(applicationContext)
    val identity = TerminalIdentityStore(applicationContext)
    val status = store.read()
    val forceRetry = inputData.getBoolean(FORCE_RETRY, false)
    return try {
      // force_retry sends a full enrollment even when the policy needs none, and passes the flag
      // to the server as retry.
      if (TerminalEnrollmentPolicy.requiresRegistration(status, config.siteId) || forceRetry) {
        val response = ApiClient.create().postTerminalEnrollment(
          SyncUrls.terminalEnrollment(config.serverUrl),
          TerminalEnrollmentRequestDto(
            installationId = identity.installationId(),
            siteId = config.siteId,
            deviceModel = listOf(Build.MANUFACTURER, Build.MODEL)
              .filter { it.isNotBlank() }
              .joinToString(" "),
            publicKey = identity.publicKeyPem(),
            retry = forceRetry
          )
        )
        // An HTTP error or an empty body retries without changing the stored status.
        if (!response.isSuccessful) return Result.retry()
        val body = response.body() ?: return Result.retry()
        val nextStatus = TerminalEnrollmentStatus.fromServer(body.status)
        store.save(config.siteId, body.connectionId, nextStatus)
        if (nextStatus == TerminalEnrollmentStatus.APPROVED) enqueueCandidatePhotoUpload(applicationContext)
        // This branch checks the raw server string, so only an exact "pending" keeps the worker
        // polling.
        return if (body.status == "pending") Result.retry() else Result.success()
      }
      // Only a pending or approved terminal is polled; any other stored status finishes without
      // sending a request.
      if (status.status !in setOf(TerminalEnrollmentStatus.PENDING, TerminalEnrollmentStatus.APPROVED)) {
        return Result.success()
      }
      // Status poll for an enrolled terminal, signed with the terminal's key.
      val path = ENROLLMENT_PATH
      val json = Gson().toJson(
        TerminalEnrollmentStatusRequestDto(
          siteId = config.siteId
        )
      )
      val payload = json.toByteArray(Charsets.UTF_8)
      // Whole Unix seconds, truncated: 12_345 ms gives 12.
      val timestamp = System.currentTimeMillis() / 1000L
      val nonce = TerminalRequestSigner.nonce()
      // The hash covers the same UTF-8 bytes that are sent as the body, so the signature binds
      // method, path, connection id, site id, timestamp, nonce and the exact body.
      val canonical = TerminalRequestSigner.canonicalPayload(
        method = "POST",
        path = path,
        connectionId = status.connectionId,
        siteId = config.siteId,
        timestamp = timestamp,
        nonce = nonce,
        bodySha256 = TerminalRequestSigner.sha256(payload)
      )
      val response = ApiClient.create().postTerminalEnrollmentStatus(
        SyncUrls.terminalEnrollment(config.serverUrl),
        status.connectionId,
        timestamp.toString(),
        nonce,
        identity.sign(canonical.toByteArray()),
        json.toRequestBody(JSON_MEDIA_TYPE)
      )
      if (!response.isSuccessful) return Result.retry()
      val body = response.body() ?: return Result.retry()
      val nextStatus = TerminalEnrollmentStatus.fromServer(body.status)
      store.save(config.siteId, body.connectionId, nextStatus)
      if (nextStatus == TerminalEnrollmentStatus.APPROVED) enqueueCandidatePhotoUpload(applicationContext)
      // Only PENDING reschedules the work; every other mapped status ends it as success.
      if (nextStatus == TerminalEnrollmentStatus.PENDING) Result.retry() else Result.success()
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      // Any other failure stores only the exception's class name for the site, then retries.
      store.markError(config.siteId, error.javaClass.simpleName)
      Result.retry()
    }
  }

  private companion object {
    /**
     * This path goes only into the signed canonical string; the request URL comes from SyncUrls.
     */
    const val ENROLLMENT_PATH = "/cameraObject/api/terminal-enrollment.php"
    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
  }
}

fun enqueueTerminalEnrollment(context: Context, retryRejected: Boolean = false) {
  val request = OneTimeWorkRequestBuilder<TerminalEnrollmentWorker>()
    .setInputData(workDataOf(FORCE_RETRY to retryRejected))
    .setConstraints(
      Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
    )
    .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
    .build()
  // APPEND_OR_REPLACE queues this request after unfinished work of the same name, or replaces that
  // work if it failed or was cancelled, so the enrollments run one after another.
  WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
    "terminal_enrollment_now",
    ExistingWorkPolicy.APPEND_OR_REPLACE,
    request
  )
}

/**
 * The input key the worker reads.
 */
private const val FORCE_RETRY = "force_retry"
