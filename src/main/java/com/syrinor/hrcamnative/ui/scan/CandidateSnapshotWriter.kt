/*
 * Saves a snapshot bitmap as a new candidate file and hands its path to the ownership tracker. It
 * returns null when the countdown is no longer active or when cleanup reports false.
 */
package com.syrinor.hrcamnative.ui.scan

import android.graphics.Bitmap

import com.syrinor.hrcamnative.candidate.CandidatePhotoFileStore
import com.syrinor.hrcamnative.ui.candidate.CandidatePhotoOwnership
import com.syrinor.hrcamnative.ui.candidate.CandidatePhotoUiMode

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

internal class CandidateSnapshotWriter(
    private val candidateMode: AtomicReference<CandidatePhotoUiMode>,
    private val candidatePhotoOwnership: CandidatePhotoOwnership,
    private val deleteCandidateFile: (String) -> Boolean,
    private val candidateFileStore: CandidatePhotoFileStore,
    private val snapshot: Bitmap,
) {
    suspend fun run(): String? {
        if (candidateMode.get() != CandidatePhotoUiMode.COUNTDOWN) return null
        if (!candidatePhotoOwnership.cleanupIfIdle(deleteCandidateFile)) return null

        // A random UUID names the file, so each snapshot gets a new file.
        val filenameBase = UUID.randomUUID().toString()
        val path = candidateFileStore.write(snapshot, filenameBase)
        // Ownership is taken before the recheck so that a file written after the mode changed is
        // cleaned up rather than left behind.
        candidatePhotoOwnership.replace(path)
        if (candidateMode.get() != CandidatePhotoUiMode.COUNTDOWN) {
            candidatePhotoOwnership.cleanupIfIdle(deleteCandidateFile)
            return null
        }

        return path
    }
}
