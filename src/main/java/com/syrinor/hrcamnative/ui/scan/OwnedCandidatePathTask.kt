/*
 * Resolves a usable file path for a captured candidate photo: the owned path if it still exists as
 * a regular file, otherwise a fresh UUID-named file written from the photo's bitmap.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.candidate.CandidatePhotoFileStore
import com.syrinor.hrcamnative.ui.candidate.CandidateCapturedPhoto

import java.io.File
import java.util.UUID

internal class OwnedCandidatePathTask(
    private val ownedPath: String,
    private val candidateFileStore: CandidatePhotoFileStore,
    private val photo: CandidateCapturedPhoto,
) {
    suspend fun run(): String =
        if (File(ownedPath).isFile) {
            ownedPath
        } else {
            candidateFileStore.write(photo.bitmap, UUID.randomUUID().toString())
        }
}
