/*
 * Prepares face-api descriptors for one site's employees by driving a WebView-hosted face-api
 * controller. prepare loads the controller and waits for its models to be ready. It then counts
 * the employees that need a new descriptor and hands the whole site list to
 * FaceApiPreparationCoordinator, wired to the scan runtime and to enrollOne. enrollOne sends one
 * photo and waits for the matching reply event.
 */
package com.syrinor.hrcamnative.ui.admin

import android.content.Context

import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.EmployeeRepository
import com.syrinor.hrcamnative.faceapi.FaceApiCommand
import com.syrinor.hrcamnative.faceapi.FaceApiDescriptorPolicy
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentJob
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentResult
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentScheduler
import com.syrinor.hrcamnative.faceapi.FaceApiEvent
import com.syrinor.hrcamnative.faceapi.FaceApiPreparationCoordinator
import com.syrinor.hrcamnative.faceapi.FaceApiPreparationResult
import com.syrinor.hrcamnative.faceapi.FaceApiWebViewController
import com.syrinor.hrcamnative.ui.scan.AndroidFaceApiScanRuntime

import java.io.File

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

internal class AdminFaceApiPreparationRunner(
    context: Context,
    private val controller: FaceApiWebViewController,
) {
    /**
     * The database and the scan runtime are built from the application context rather than from
     * the caller's context.
     */
    private val appContext = context.applicationContext
    private val runtime = AndroidFaceApiScanRuntime(appContext)

    suspend fun prepare(
        siteId: Int,
        serverUrl: String,
        onProgress: suspend (String) -> Unit = {},
    ): FaceApiPreparationResult {
        controller.load()
        onProgress("Загружаем face-api модели...")
        // Suspends until modelsReadyState emits true. If that takes longer than 60 seconds, a
        // TimeoutCancellationException ends prepare before any database work.
        withTimeout(MODEL_TIMEOUT_MS) {
            controller.modelsReadyState.filter { it }.first()
        }

        val database = AppDatabase.get(appContext)
        val employees = EmployeeRepository(database.employeeDao()).getBySite(siteId)
        // Counts only employees with status 100 whose stored descriptor is not current under
        // FaceApiDescriptorPolicy, and uses the count just for the first progress message. For
        // example, 10 employees, 7 of them with status 100 and 3 of those current, gives "0 / 4".
        val total = employees.count { employee ->
            employee.status == 100 &&
                !FaceApiDescriptorPolicy.isCurrent(
                    employee.faceApiDescriptor,
                    employee.faceApiDescriptorPolicyVersion,
                )
        }
        onProgress("Готовим фото: 0 / $total")
        val coordinator = FaceApiPreparationCoordinator(
            scheduler = FaceApiEnrollmentScheduler { path -> File(path).isFile },
            loadPhoto = runtime::loadEnrollmentPhoto,
            enroll = ::enrollOne,
            saveDescriptor = runtime::saveFaceApiDescriptor,
            markFailure = runtime::markFaceApiDescriptorFailure,
        )
        // The final message reports prepared plus failed against the coordinator's own total,
        // which can differ from the count shown at the start.
        return coordinator.prepare(
            employees = employees,
            serverUrl = serverUrl,
            ignoreRetryDelay = true,
        ).also { result ->
            onProgress("Готово фото: ${result.prepared + result.failed} / ${result.total}")
        }
    }

    private suspend fun enrollOne(
        job: FaceApiEnrollmentJob,
        photoDataUrl: String,
    ): FaceApiEnrollmentResult = coroutineScope {
        // Waits for the enrollment event that belongs to this job.
        val event = async {
            // Both employeeId and sourceVersion must match, so a reply about another version of
            // the same employee's photo is skipped.
            controller.events.filter { candidate ->
                when (candidate) {
                    is FaceApiEvent.EnrollmentReady ->
                        candidate.employeeId == job.employeeId &&
                            candidate.sourceVersion == job.sourceVersion
                    is FaceApiEvent.EnrollmentFailed ->
                        candidate.employeeId == job.employeeId &&
                            candidate.sourceVersion == job.sourceVersion
                    else -> false
                }
            }.first()
        }
        controller.send(
            FaceApiCommand.EnrollPhoto(
                employeeId = job.employeeId,
                sourceVersion = job.sourceVersion,
                photoDataUrl = photoDataUrl,
            ),
        )
        // A timeout throws out of enrollOne, and coroutineScope then cancels the pending
        // collector. The filter admits only the two handled event types, so the else branch is not
        // reached.
        when (val result = withTimeout(ENROLLMENT_TIMEOUT_MS) { event.await() }) {
            is FaceApiEvent.EnrollmentReady ->
                FaceApiEnrollmentResult.Ready(
                    employeeId = result.employeeId,
                    sourceVersion = result.sourceVersion,
                    descriptor = result.descriptor,
                )
            is FaceApiEvent.EnrollmentFailed ->
                FaceApiEnrollmentResult.Failed(
                    employeeId = result.employeeId,
                    sourceVersion = result.sourceVersion,
                    reason = result.reason,
                )
            else -> error("Unexpected face-api enrollment event")
        }
    }

    private companion object {
        const val MODEL_TIMEOUT_MS = 60_000L
        const val ENROLLMENT_TIMEOUT_MS = 60_000L
    }
}
