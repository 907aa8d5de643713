/*
 * Recomputes stored employee embeddings from photos, either for every employee at a site whose
 * embedding is not current or for one employee chosen by EmbeddingRecoveryPolicy. Both public
 * entry points run inside the coordinator's runExclusive. processEmployee does the per-employee
 * work: it tries the local photo first, falls back to the remote photo, and writes either the new
 * vector or a failure record through repo.upsert.
 */
package com.syrinor.hrcamnative.sync

import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.data.EmployeeRepository
import java.io.File

class EmbeddingRebuilder(
    private val repo: EmployeeRepository,
    private val enroller: PhotoEnroller,
    private val coordinator: EmployeeSyncCoordinator = EmployeeSyncCoordinator.processWide,
) {
    /**
     * Unlike rebuildNextEligible, this skips the status, remote-photo and retry-delay checks and
     * retries every employee without a current embedding.
     */
    suspend fun rebuildMissing(server: String, siteId: Int): RebuildResult =
        coordinator.runExclusive { rebuildMissingExclusive(server, siteId) }

    suspend fun rebuildNextEligible(
        server: String,
        siteId: Int,
        nowMs: Long = System.currentTimeMillis(),
    ): RebuildOneResult = coordinator.runExclusive {
        val employee = EmbeddingRecoveryPolicy.selectNext(repo.getBySite(siteId), nowMs)
            ?: return@runExclusive RebuildOneResult(tried = false, recovered = false)
        RebuildOneResult(
            tried = true,
            recovered = processEmployee(server, employee, nowMs),
        )
    }

    private suspend fun rebuildMissingExclusive(server: String, siteId: Int): RebuildResult {
        val missing = repo.getBySite(siteId).filter {
            !EmbeddingPolicy.isCurrentEmbedding(it.embedding, it.embeddingPolicyVersion)
        }

        var success = 0
        for (employee in missing) {
            // Each employee gets a fresh timestamp, so a recorded failure time reflects that
            // employee's attempt rather than the start of the loop.
            if (processEmployee(server, employee, System.currentTimeMillis())) success++
        }
        return RebuildResult(tried = missing.size, recovered = success)
    }

    private suspend fun processEmployee(
        server: String,
        employee: EmployeeEntity,
        nowMs: Long,
    ): Boolean {
        // A local path counts only if it points to an existing regular file.
        val localEnroll = employee.localPhotoPath
            ?.takeIf { File(it).isFile }
            ?.let { enroller.embedFromLocalDetailed(it) }
        // The remote photo is enrolled only when the local result has no valid vector. Without a
        // remote photo, the invalid local result is kept so its failure still gets recorded. If
        // both paths yield null, the method returns false and writes nothing.
        val enroll = if (EmbeddingPolicy.isValidEmbedding(localEnroll?.embedding)) {
            localEnroll
        } else {
            val photoPath = employee.remotePhoto
            if (photoPath.isNullOrBlank()) {
                localEnroll
            } else {
                enroller.enroll(SyncUrls.photo(server, photoPath), employee.id)
            }
        } ?: return false

        // Re-validated here because a remote result has not been checked yet.
        val embedding = enroll.embedding?.takeIf(EmbeddingPolicy::isValidEmbedding)
        if (embedding != null) {
            // On success, all failure fields are cleared and the vector is tied to the current
            // photoVersion.
            repo.upsert(employee.copy(
                localPhotoPath = enroll.photoPath ?: employee.localPhotoPath,
                embedding = embedding,
                embeddingSourceVersion = employee.photoVersion,
                embeddingPolicyVersion = 3,
                embeddingFailedAt = null,
                embeddingFailureCount = 0,
                embeddingFailureReason = null,
            ))
            return true
        }
        // On failure, the count is incremented, which lengthens the next retryDelayMs. The reason
        // falls back to INVALID_VECTOR when the enroller gave none.
        repo.upsert(employee.copy(
            localPhotoPath = enroll.photoPath ?: employee.localPhotoPath,
            embedding = null,
            embeddingSourceVersion = null,
            embeddingPolicyVersion = 0,
            embeddingFailedAt = nowMs,
            embeddingFailureCount = employee.embeddingFailureCount + 1,
            embeddingFailureReason = (enroll.failure ?: EnrollmentFailure.INVALID_VECTOR).storedValue,
        ))
        return false
    }
}
