/*
 * Abstracts detection and recognition on bitmap frames: detect may return null, recognize needs a
 * detection plus a site enrollment snapshot, and the engine is closeable.
 */
package com.syrinor.hrcamnative.ui.scan

import android.graphics.Bitmap

import com.syrinor.hrcamnative.ml.DetectedFace
import com.syrinor.hrcamnative.ml.RecognitionResult

interface ScanRecognitionEngine : AutoCloseable {
    suspend fun detect(frame: Bitmap): DetectedFace?
    suspend fun recognize(
        frame: Bitmap,
        detection: DetectedFace,
        enrollment: SiteEnrollmentSnapshot,
    ): RecognitionResult
    fun resetAttempt()
}
