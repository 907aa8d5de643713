/*
 * Writes a captured candidate photo into a queued file on the IO dispatcher, then enqueues that
 * path for the employee with the current time. Returns true on success; any exception from these
 * steps propagates to the caller, but finishQueue still runs.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.candidate.CandidatePhotoFileStore
import com.syrinor.hrcamnative.candidate.CandidatePhotoRepository
import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.ui.candidate.CandidateCapturedPhoto
import com.syrinor.hrcamnative.ui.candidate.CandidatePhotoOwnership

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun queueCandidatePhoto(
    ownedPath: String,
    candidatePhotoOwnership: CandidatePhotoOwnership,
    candidateRepository: CandidatePhotoRepository,
    employee: EmployeeEntity,
    candidateFileStore: CandidatePhotoFileStore,
    photo: CandidateCapturedPhoto,
) : Boolean {
    return try {
        val queuedPath = withContext(Dispatchers.IO) {
            OwnedCandidatePathTask(ownedPath, candidateFileStore, photo).run()
        }
        // Ownership changes only when the task returned a path other than the one already owned.
        if (queuedPath != ownedPath) {
            candidatePhotoOwnership.replaceDuringQueue(queuedPath)
        }
        candidateRepository.enqueueWritten(employee, queuedPath, System.currentTimeMillis())
        true
    } finally {
        candidatePhotoOwnership.finishQueue()
    }
}
