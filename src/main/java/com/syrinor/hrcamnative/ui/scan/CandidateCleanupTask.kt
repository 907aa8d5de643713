/*
 * Runs one ownership cleanup pass with the injected file-deletion function, packaged as a
 * suspendable task.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.ui.candidate.CandidatePhotoOwnership

internal class CandidateCleanupTask(
    private val candidatePhotoOwnership: CandidatePhotoOwnership,
    private val deleteCandidateFile: (String) -> Boolean,
) {
    suspend fun run() {
        // The Boolean result of the cleanup is ignored here.
        candidatePhotoOwnership.cleanupIfIdle(deleteCandidateFile)
    }
}
