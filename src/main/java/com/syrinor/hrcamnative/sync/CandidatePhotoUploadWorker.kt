/*
 * Uploads queued candidate photo submissions to the configured server one row at a time as
 * WorkManager work. doWork first checks config and terminal enrollment. It then repeatedly takes
 * the first pending row from the DAO, signs a multipart request with the terminal identity and
 * sends it. CandidatePhotoUploadPolicy maps each response to one of four outcomes: mark the row
 * uploaded, fail it permanently, retry the whole run, or stop and update enrollment. After a row's
 * final outcome its photo file is deleted, and if deletion fails a per-submission cleanup worker
 * is enqueued to remove it later.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.syrinor.hrcamnative.candidate.CandidatePhotoFileStore
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.CandidatePhotoSubmissionDao
import com.syrinor.hrcamnative.data.CandidatePhotoSubmissionEntity
import com.syrinor.hrcamnative.data.TerminalEnrollmentPolicy
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore
import com.syrinor.hrcamnative.data.TerminalIdentityStore

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.first

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Response

class CandidatePhotoUploadWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val config = AppConfigStore(applicationContext).config.first()
        // Without a server URL or site there is nothing to send to. Returning success instead of
        // retry keeps WorkManager from rescheduling, so pending rows wait for the next enqueue.
        if (config.serverUrl.isBlank() || config.siteId <= 0) return Result.success()

        val enrollmentStore = TerminalEnrollmentStore(applicationContext)
        val enrollment = enrollmentStore.read()
        // When enrollment is unusable for this site, enrollment work is requested and the run ends
        // successfully with every pending row left untouched.
        if (!TerminalEnrollmentPolicy.canUse(enrollment, config.siteId)) {
            enqueueTerminalEnrollment(applicationContext)
            return Result.success()
        }

        val signingStore = TerminalIdentityStore(applicationContext)
        val db = AppDatabase.get(applicationContext)
        val dao = db.candidatePhotoSubmissionDao()

        // Each pass re-queries the pending rows and handles only the first. The loop moves on only
        // when the DAO stops returning the handled row as pending after it is marked uploaded or
        // permanently failed.
        while (true) {
            val next = dao.getPending().firstOrNull() ?: return Result.success()
            // A row recorded for a different site is failed permanently rather than sent under the
            // current site's identity, and its photo is cleaned up.
            if (next.siteId != config.siteId) {
                markPermanentFailure(dao, next, "site_mismatch")
                continue
            }

            val photo = File(next.localPhotoPath)
            if (!photo.isFile) {
                markPermanentFailure(dao, next, "local_photo_missing")
                continue
            }

            // Signing runs once per request, so every upload carries its own timestamp, nonce and
            // signature headers built over this photo.
            val response = try {
                val signed = CandidatePhotoRequestSigning.create(
                    photo = photo,
                    connectionId = enrollment.connectionId,
                    siteId = config.siteId,
                    sign = signingStore::sign,
                )
                ApiClient.create().postCandidatePhoto(
                    url = SyncUrls.candidatePhoto(config.serverUrl),
                    connectionId = signed.headers.connectionId,
                    timestamp = signed.headers.timestamp,
                    nonce = signed.headers.nonce,
                    signature = signed.headers.signature,
                    submissionId = formField(next.submissionId),
                    employeeId = formField(next.employeeId),
                    siteId = formField(next.siteId.toString()),
                    capturedAt = formField(Instant.ofEpochMilli(next.capturedAtMs).toString()),
                    photo = MultipartBody.Part.createFormData(
                        "photo",
                        photo.name,
                        photo.asRequestBody(JPEG_MEDIA_TYPE),
                    ),
                )
            } catch (e: IOException) {
                // A network failure ends the whole run with retry, so this row stays pending and
                // is the first one tried after the 30-second exponential backoff.
                return Result.retry()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that stopping the worker is not turned into a retry
                // result.
                throw e
            } catch (e: Exception) {
                // Any other failure during signing or sending is also treated as transient and
                // retried later.
                return Result.retry()
            }

            // This is null when the response has no error body or its JSON lacks an error field.
            // The same value drives both the policy choice and the recorded failure reason.
            val code = errorCode(response)
            when (CandidatePhotoUploadPolicy.forHttp(response.code(), code)) {
                UploadDisposition.SUCCESS -> {
                    dao.markUploaded(next.submissionId)
                    deleteOrScheduleCleanup(next)
                }
                UploadDisposition.PERMANENT -> {
                    // Without a server error code the reason falls back to the status, so a
                    // permanent 410 with no error field is recorded as "http_410".
                    markPermanentFailure(dao, next, code ?: "http_${response.code()}")
                }
                UploadDisposition.RETRY -> return Result.retry()
                // The server rejected the terminal itself. The policy either maps the code to a
                // new enrollment status, which is saved, or the enrollment is marked as errored.
                // The loop then stops, leaving the remaining rows pending.
                UploadDisposition.BLOCKED -> {
                    val nextStatus = CandidatePhotoUploadPolicy.enrollmentStatus(code)
                    if (nextStatus != null) {
                        enrollmentStore.save(config.siteId, enrollment.connectionId, nextStatus)
                    } else {
                        enrollmentStore.markError(config.siteId, code ?: "terminal_auth_failed")
                    }
                    break
                }
            }
        }

        // Only a BLOCKED response reaches this point, so enrollment is requested again and the run
        // ends without retrying the uploads.
        enqueueTerminalEnrollment(applicationContext)
        return Result.success()
    }

    private suspend fun markPermanentFailure(
        dao: CandidatePhotoSubmissionDao,
        next: CandidatePhotoSubmissionEntity,
        reason: String,
    ) {
        dao.markPermanentFailure(next.submissionId, reason)
        deleteOrScheduleCleanup(next)
    }

    /**
     * Both a thrown exception and a false result from delete fall back to a cleanup worker, so a
     * finished submission's photo is not left on disk.
     */
    private fun deleteOrScheduleCleanup(next: CandidatePhotoSubmissionEntity) {
        val deleted = runCatching {
            CandidatePhotoFileStore(applicationContext).delete(next.localPhotoPath)
        }.getOrDefault(false)
        if (!deleted) {
            enqueueCandidatePhotoCleanup(
                applicationContext,
                next.submissionId,
                next.localPhotoPath,
            )
        }
    }

    private fun formField(value: String): RequestBody =
        value.toRequestBody(TEXT_MEDIA_TYPE)

    /**
     * use closes the error body. A parse failure or an empty body yields null instead of failing
     * the upload run.
     */
    private fun errorCode(response: Response<CandidatePhotoUploadDto>): String? =
        response.errorBody()?.use { body ->
            runCatching {
                Gson().fromJson(body.charStream(), CandidatePhotoUploadErrorDto::class.java)?.error
            }.getOrNull()
        }

    private data class CandidatePhotoUploadErrorDto(val error: String? = null)

    private companion object {
        val TEXT_MEDIA_TYPE = "text/plain".toMediaType()
        val JPEG_MEDIA_TYPE = "image/jpeg".toMediaType()
    }
}

/**
 * REPLACE cancels any pending or running upload work with the same name and starts the new request
 * in its place.
 */
internal val CANDIDATE_PHOTO_WORK_POLICY = ExistingWorkPolicy.REPLACE
private const val WORK_NAME = "candidate_photo_upload"
private const val CLEANUP_PATH = "candidate_photo_cleanup_path"

/**
 * Enqueues a network-constrained [CandidatePhotoUploadWorker] under the unique name
 * [WORK_NAME], replacing any pending request with that name.
 */
fun enqueueCandidatePhotoUpload(context: Context) {
    // Uploads run only while a network connection is available.
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
    val request = OneTimeWorkRequestBuilder<CandidatePhotoUploadWorker>()
        .setConstraints(constraints)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
        WORK_NAME,
        CANDIDATE_PHOTO_WORK_POLICY,
        request,
    )
}

/**
 * Enqueues a [CandidatePhotoCleanupWorker] for [path]. Uniquely named per [submissionId];
 * an already enqueued cleanup with the same name is kept.
 */
internal fun enqueueCandidatePhotoCleanup(context: Context, submissionId: String, path: String) {
    // The photo path reaches the cleanup worker through its input data under CLEANUP_PATH.
    val request = OneTimeWorkRequestBuilder<CandidatePhotoCleanupWorker>()
        .setInputData(workDataOf(CLEANUP_PATH to path))
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    // Including the submissionId in the name keeps each photo's cleanup independent, while KEEP
    // stops repeated failures from stacking up duplicates for the same submission.
    WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
        "candidate_photo_cleanup_$submissionId",
        ExistingWorkPolicy.KEEP,
        request,
    )
}
