/*
 * Runs ML Kit face detection on bitmaps and turns its callback tasks into suspend functions. One
 * detector is built at construction from the chosen mode and reused by every call until close
 * releases it. Detection failures resume with an empty list or null instead of throwing, so
 * callers cannot tell them apart from frames with no face.
 */
package com.syrinor.hrcamnative.ml

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class MlKitFaceAnalyzer(
    private val mode: Mode = Mode.FAST
) {
    enum class Mode {
        FAST,
        ACCURATE
    }

    /**
     * FAST also classifies faces (eye-open and smiling probabilities) and tracks them across
     * frames. ACCURATE does neither, but drops faces whose size relative to the image width is
     * below 0.05.
     */
    private val detector: FaceDetector = when (mode) {
        Mode.FAST -> FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .enableTracking()
                .build()
        )

        Mode.ACCURATE -> FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setMinFaceSize(0.05f)
                .build()
        )
    }

    suspend fun faces(bitmap: Bitmap): List<Face> = suspendCancellableCoroutine { cont ->
        val image = InputImage.fromBitmap(bitmap, 0)
        detector.process(image)
            .addOnSuccessListener { result -> cont.resume(result) }
            .addOnFailureListener { cont.resume(emptyList()) }
    }

    suspend fun largestFace(bitmap: Bitmap): Face? = suspendCancellableCoroutine { cont ->
        val image = InputImage.fromBitmap(bitmap, 0)
        detector.process(image)
            .addOnSuccessListener { faces ->
                val largest = faces.maxByOrNull { f ->
                    f.boundingBox.width() * f.boundingBox.height()
                }
                cont.resume(largest)
            }
            .addOnFailureListener { cont.resume(null) }
    }

    fun close() {
        detector.close()
    }
}
