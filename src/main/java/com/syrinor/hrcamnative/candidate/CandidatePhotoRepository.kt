/*
 * Saves a captured candidate photo as a local file plus a submission row, then schedules an
 * upload. Both entry points feed replaceWritten, which stores the row after the file exists and
 * deletes the file again if storing fails. It then deletes, best-effort, the photo path that
 * dao.replaceLocal returns for a replaced row, and calls enqueueUpload last.
 */
package com.syrinor.hrcamnative.candidate

import android.graphics.Bitmap
import android.util.Log
import com.syrinor.hrcamnative.data.CandidatePhotoSubmissionDao
import com.syrinor.hrcamnative.data.CandidatePhotoSubmissionEntity
import com.syrinor.hrcamnative.data.EmployeeEntity
import java.util.UUID
import java.util.concurrent.CancellationException

class CandidatePhotoRepository(
    private val dao: CandidatePhotoSubmissionDao,
    private val fileStore: CandidatePhotoStorage,
    private val newSubmissionId: () -> String = { UUID.randomUUID().toString() },
    // Old photo cleanup is best-effort once the replacement row is visible.
    private val onOldFileCleanupFailure: (String, Throwable) -> Unit = { oldPath, cleanupError ->
        Log.w("CandidatePhotoRepository", "Could not delete replaced candidate photo: $oldPath", cleanupError)
    },
) {
    suspend fun enqueue(
        employee: EmployeeEntity,
        bitmap: Bitmap,
        capturedAtMs: Long,
    ): String {
        val submissionId = newSubmissionId()
        // The file is written before any row exists, so a write failure throws with the database
        // untouched.
        return replaceWritten(employee, fileStore.write(bitmap, submissionId), capturedAtMs, submissionId)
    }

    // The caller hands over a file that is already written; a failed row insert deletes it.
    internal suspend fun enqueueWritten(
        employee: EmployeeEntity,
        path: String,
        capturedAtMs: Long,
    ): String = replaceWritten(employee, path, capturedAtMs, newSubmissionId())

    private suspend fun replaceWritten(
        employee: EmployeeEntity,
        path: String,
        capturedAtMs: Long,
        submissionId: String,
    ): String {
        val replaced =
            try {
                val entity =
                    CandidatePhotoSubmissionEntity(
                        submissionId = submissionId,
                        employeeId = employee.id,
                        siteId = employee.siteId,
                        localPhotoPath = path,
                        capturedAtMs = capturedAtMs,
                    )

                dao.replaceLocal(entity)
            } catch (error: Throwable) {
                // Remove the newly written file when the row could not be stored.
                if (error !is CancellationException) {
                    runCatching { fileStore.delete(path) }
                }
                throw error
            }

        // Skips a returned path equal to the new one, which would delete the file just stored;
        // cleanup errors are reported but only cancellation is rethrown.
        replaced?.takeIf { oldPath -> oldPath != path }?.let { oldPath ->
            runCatching {
                check(fileStore.delete(oldPath)) { "Could not delete replaced candidate photo" }
            }.onFailure { cleanupError ->
                runCatching { onOldFileCleanupFailure(oldPath, cleanupError) }

                if (cleanupError is CancellationException) throw cleanupError
            }
        }

        // Runs only after the row is stored, since any replace failure rethrows above.
        fileStore.enqueueUpload()

        return submissionId
    }
}
