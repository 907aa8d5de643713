/*
 * Processes one camera frame for the candidate-photo countdown. It waits on the process-wide
 * recognition gate, runs face detection, and keeps the bitmap as the latest candidate only if the
 * faces pass the capture policy. This task owns the bitmap, so it either stores it in
 * latestCandidateBitmap or recycles it. The busy and processing flags are cleared in finally so
 * the next frame can be scheduled.
 */
package com.syrinor.hrcamnative.ui.scan

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.syrinor.hrcamnative.ml.MlKitFaceAnalyzer
import com.syrinor.hrcamnative.sync.RecognitionWorkGate
import com.syrinor.hrcamnative.ui.candidate.CandidatePhotoUiMode
import com.syrinor.hrcamnative.ui.candidate.CandidatePhotoUiPolicy

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.cancellation.CancellationException

internal class CandidateFrameAnalysis(
    private val candidateMode: AtomicReference<CandidatePhotoUiMode>,
    private val bitmap: Bitmap,
    private val candidateAnalyzer: MlKitFaceAnalyzer,
    private val candidateFrameBusy: AtomicBoolean,
    private val candidateFrameProcessing: MutableState<Boolean>,
    private val latestCandidateBitmap: MutableState<Bitmap?>,
) {
    suspend fun run() {
        candidateFrameProcessing.value = true
        var frameStarted = false
        try {
            try {
                // Waiting before the mode check means a mode change during the wait is seen before
                // any detection work starts.
                RecognitionWorkGate.processWide.awaitIdle()
                if (candidateMode.get() != CandidatePhotoUiMode.COUNTDOWN) {
                    bitmap.recycle()
                    return
                }

                RecognitionWorkGate.processWide.beginFrame()
                // Records whether endFrame must be paired in finally, because an early return or a
                // failure before beginFrame must not call it.
                frameStarted = true
                // Each ratio is the larger of face width and face height over the frame size. For
                // example, a 200x300 box in a 1000x1000 frame gives 0.3.
                val ratios =
                    candidateAnalyzer.faces(bitmap).map { face ->
                        maxOf(
                            face.boundingBox.width().toFloat() / bitmap.width,
                            face.boundingBox.height().toFloat() / bitmap.height,
                        )
                    }
                // The mode is checked again because it can change while detection runs.
                if (
                    candidateMode.get() == CandidatePhotoUiMode.COUNTDOWN &&
                    CandidatePhotoUiPolicy.captureAllowed(ratios)
                ) {
                    latestCandidateBitmap.value?.recycle()
                    latestCandidateBitmap.value = bitmap
                } else {
                    bitmap.recycle()
                    latestCandidateBitmap.value?.recycle()
                    latestCandidateBitmap.value = null
                }
            } catch (e: CancellationException) {
                bitmap.recycle()
                throw e
            } catch (e: Exception) {
                // A failed frame is dropped; only cancellation propagates.
                bitmap.recycle()
            }
        } finally {
            if (frameStarted) RecognitionWorkGate.processWide.endFrame()
            candidateFrameBusy.set(false)
            candidateFrameProcessing.value = false
        }
    }
}
