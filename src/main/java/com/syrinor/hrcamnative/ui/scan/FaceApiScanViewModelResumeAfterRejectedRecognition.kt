/*
 * Resumes scanning after a rejected recognition only if the generation is still current, so a
 * stale callback cannot restart a newer session.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.faceapi.FaceApiCommand

private fun FaceApiScanViewModel.resumeAfterRejectedRecognitionBody(generation: Long) {
    if (generation != currentGeneration) return
    recognitionPaused = false
    mutableUiState.value = scanningState()
    emitCommand(FaceApiCommand.Start(currentGeneration))
}
