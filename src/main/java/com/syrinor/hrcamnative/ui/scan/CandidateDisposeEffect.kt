/*
 * Tears down candidate-photo state when the Compose effect leaves composition: it closes the mode,
 * recycles the kept bitmap, runs ownership cleanup and closes the face analyzer.
 */
package com.syrinor.hrcamnative.ui.scan

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.syrinor.hrcamnative.ml.MlKitFaceAnalyzer
import com.syrinor.hrcamnative.ui.candidate.CandidatePhotoOwnership
import com.syrinor.hrcamnative.ui.candidate.CandidatePhotoUiMode

import java.util.concurrent.atomic.AtomicReference

internal class CandidateDisposeEffect(
    private val candidateMode: AtomicReference<CandidatePhotoUiMode>,
    private val candidatePhotoOwnership: CandidatePhotoOwnership,
    private val deleteCandidateFile: (String) -> Boolean,
    private val candidateAnalyzer: MlKitFaceAnalyzer,
    private val latestCandidateBitmap: MutableState<Bitmap?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Setting CLOSED first means in-flight frame analysis and snapshot writing, which check
        // for COUNTDOWN, drop their results.
        candidateMode.set(CandidatePhotoUiMode.CLOSED)
        latestCandidateBitmap.value?.recycle()
        candidatePhotoOwnership.cleanupIfIdle(deleteCandidateFile)
        candidateAnalyzer.close()
    }
}
