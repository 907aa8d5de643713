/*
 * Chooses at most one employee at a time whose face descriptor needs building, and returns a job
 * naming the photo to build it from. The job handed out by next is held until complete or cancel
 * clears it, or until that employee's photo version changes; until then next returns null.
 * Eligible employees are sorted by last failure time, with never-failed ones first, then by id. An
 * employee who failed waits for a backoff that grows with the failure count.
 */
package com.syrinor.hrcamnative.faceapi

import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.sync.SyncUrls

class FaceApiEnrollmentScheduler(private val localPhotoExists: (String) -> Boolean) {
    private var inFlight: FaceApiEnrollmentJob? = null

    fun next(employees: List<EmployeeEntity>, serverUrl: String, nowMs: Long): FaceApiEnrollmentJob? {
        val current = inFlight
        if (current != null) {
            val employee = employees.firstOrNull { it.id == current.employeeId }
            // The job keeps blocking while the employee still has the photo version it was built
            // from; a new version drops the stale job.
            if (employee?.photoVersion == current.sourceVersion) return null
            inFlight = null
        }

        val job = employees
            .asSequence()
            .filter { isEligible(it, nowMs) }
            .mapNotNull { emp -> createJob(emp, serverUrl)?.let { emp to it } }
            .sortedWith(compareBy<Pair<EmployeeEntity, FaceApiEnrollmentJob>> { it.first.faceApiDescriptorFailedAt ?: Long.MIN_VALUE }.thenBy { it.first.id })
            .map { it.second }
            .firstOrNull()
            ?: return null

        inFlight = job
        return job
    }

    fun complete(job: FaceApiEnrollmentJob) {
        // Only clears the slot when the job matches the one in flight, so finishing an older job
        // does not free a newer one.
        if (inFlight == job) inFlight = null
    }

    fun cancel() {
        inFlight = null
    }

    private fun createJob(employee: EmployeeEntity, serverUrl: String): FaceApiEnrollmentJob? {
        // The local file is preferred only if it really exists; otherwise a remote URL is used,
        // and with neither there is no job.
        val localPath = employee.localPhotoPath?.takeIf { it.isNotBlank() && localPhotoExists(it) }
        val source = when {
            localPath != null -> FaceApiPhotoSource.Local(localPath)
            !employee.remotePhoto.isNullOrBlank() && serverUrl.isNotBlank() -> FaceApiPhotoSource.Remote(
                SyncUrls.photo(serverUrl, employee.remotePhoto)
            )
            else -> return null
        }
        return FaceApiEnrollmentJob(employee.id, employee.photoVersion, source)
    }

    private fun isEligible(employee: EmployeeEntity, nowMs: Long): Boolean {
        if (employee.status != 100) return false
        // The descriptor counts as done only if its policy is current and it was built from the
        // current photo version.
        val descriptorComplete =
            FaceApiDescriptorPolicy.isCurrent(
                employee.faceApiDescriptor,
                employee.faceApiDescriptorPolicyVersion
            ) &&
                employee.faceApiDescriptorSourceVersion == employee.photoVersion
        if (descriptorComplete) return false
        val failedAt = employee.faceApiDescriptorFailedAt ?: return true
        return nowMs - failedAt >= retryDelayMs(employee.faceApiDescriptorFailureCount)
    }

    companion object {
        // Backoff per failure count; counts beyond the list reuse the last delay.
        private val RETRY_DELAYS_MS = longArrayOf(
            60_000L,
            5 * 60_000L,
            15 * 60_000L,
            60 * 60_000L
        )

        /**
         * Counts 0 and 1 give 60 s, 3 gives 15 min, and 7 clamps to index 3, which gives 60 min.
         */
        fun retryDelayMs(failureCount: Int): Long =
            RETRY_DELAYS_MS[(failureCount.coerceAtLeast(1) - 1).coerceAtMost(RETRY_DELAYS_MS.lastIndex)]
    }
}
