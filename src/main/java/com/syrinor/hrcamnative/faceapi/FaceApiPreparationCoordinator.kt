/*
 * Runs a batch pass that asks the scheduler for one enrollment job at a time, loads the job's
 * photo, enrolls it against the server and then either saves the returned descriptor or records a
 * failure with a reason code. All storage and network work comes through the injected functions,
 * and nowMs stamps both scheduling decisions and failures. Unless a call throws, every job taken
 * ends with scheduler.complete.
 */
package com.syrinor.hrcamnative.faceapi

import com.syrinor.hrcamnative.data.EmployeeEntity

class FaceApiPreparationCoordinator(
    private val scheduler: FaceApiEnrollmentScheduler,
    private val loadPhoto: suspend (FaceApiEnrollmentJob) -> String?,
    private val enroll: suspend (FaceApiEnrollmentJob, String) -> FaceApiEnrollmentResult,
    private val saveDescriptor: suspend (String, FloatArray, Int) -> Unit,
    private val markFailure: suspend (String, Long, String) -> Unit,
    private val nowMs: () -> Long = System::currentTimeMillis
) {
    /**
     * Stops after maxJobs jobs or when the scheduler returns none. Each job adds one to total and
     * one to either prepared or failed, so total equals their sum, and a maxJobs of zero or less
     * returns all zeros.
     */
    suspend fun prepare(
        employees: List<EmployeeEntity>,
        serverUrl: String,
        maxJobs: Int = Int.MAX_VALUE,
        ignoreRetryDelay: Boolean = false
    ): FaceApiPreparationResult {
        // "id:version" keys already handled in this run, so each photo version is tried once.
        val processed = mutableSetOf<String>()
        var total = 0
        var prepared = 0
        var failed = 0
        while (total < maxJobs) {
            // Rebuilt from the original list on each pass, minus processed keys, so one id and
            // photo version is never handed out twice in a run.
            val candidates = employees
                .filterNot { "${it.id}:${it.photoVersion}" in processed }
                .map { employee ->
                    // Clearing the failure state makes the scheduler skip its retry delay.
                    if (ignoreRetryDelay) {
                        employee.copy(
                            faceApiDescriptorFailureReason = null,
                            faceApiDescriptorFailedAt = 0L,
                            faceApiDescriptorFailureCount = 0
                        )
                    } else {
                        employee
                    }
                }
            val job = scheduler.next(employees = candidates, serverUrl = serverUrl, nowMs = nowMs())
                ?: break
            processed += "${job.employeeId}:${job.sourceVersion}"
            total++
            val photoBase64 = loadPhoto(job)
            // A missing photo counts as failed but still completes the job.
            if (photoBase64 == null) {
                failed++
                markFailure(job.employeeId, nowMs(), "photo_unavailable")
                scheduler.complete(job)
                continue
            }
            when (val result = enroll(job, photoBase64)) {
                is FaceApiEnrollmentResult.Ready -> {
                    // Rejected descriptors are marked invalid_vector and never saved.
                    if (!FaceApiDescriptorPolicy.isValid(result.descriptor)) {
                        failed++
                        markFailure(result.employeeId, nowMs(), "invalid_vector")
                    } else {
                        saveDescriptor(
                            result.employeeId,
                            result.descriptor,
                            result.sourceVersion
                        )
                        prepared++
                    }
                }
                is FaceApiEnrollmentResult.Failed -> {
                    failed++
                    markFailure(
                        result.employeeId,
                        nowMs(),
                        result.reason.ifBlank { "enrollment_error" }
                    )
                }
            }
            scheduler.complete(job)
        }
        return FaceApiPreparationResult(
            total = total,
            prepared = prepared,
            failed = failed
        )
    }
}
