/*
 * Carries out scan face detection and recognition through a RecognitionPipeline that LazyResource
 * builds from the application context. Every operation goes through pipeline.value, and close
 * hands teardown to LazyResource, which was given RecognitionPipeline::close as its closer.
 */
package com.syrinor.hrcamnative.ui.scan

import android.content.Context
import android.graphics.Bitmap
import com.syrinor.hrcamnative.ml.DetectedFace
import com.syrinor.hrcamnative.ml.RecognitionPipeline
import com.syrinor.hrcamnative.ml.RecognitionResult

class AndroidScanRecognitionEngine(
    context: Context,
) : ScanRecognitionEngine {
    private val appContext = context.applicationContext
    private val pipeline = LazyResource(
        factory = { RecognitionPipeline(appContext) },
        closer = RecognitionPipeline::close,
    )

    override suspend fun detect(frame: Bitmap): DetectedFace? =
        pipeline.value.detect(requireNotNull(frame))

    override suspend fun recognize(
        frame: Bitmap,
        detection: DetectedFace,
        enrollment: SiteEnrollmentSnapshot,
    ): RecognitionResult =
        pipeline.value.recognize(requireNotNull(frame), detection, enrollment.faces)

    override fun resetAttempt() {
        pipeline.value.resetAttempt()
    }

    override fun close() {
        pipeline.close()
    }
}
