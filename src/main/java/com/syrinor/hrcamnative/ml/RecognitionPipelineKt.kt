@file:JvmName("RecognitionPipelineKt")

package com.syrinor.hrcamnative.ml

fun faceObservation(
    trackingId: Int?,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    frameWidth: Int,
    frameHeight: Int,
): FaceObservation {
    require(frameWidth > 0) { "frameWidth must be > 0" }
    require(frameHeight > 0) { "frameHeight must be > 0" }

    // Corners are reordered and clamped, so inverted or off-frame boxes give non-negative sizes:
    // left=-20, right=80 on a 100-wide frame gives width 80.
    val safeLeft = minOf(left, right).coerceIn(0, frameWidth)
    val safeRight = maxOf(left, right).coerceIn(0, frameWidth)
    val safeTop = minOf(top, bottom).coerceIn(0, frameHeight)
    val safeBottom = maxOf(top, bottom).coerceIn(0, frameHeight)
    val width = safeRight - safeLeft
    val height = safeBottom - safeTop
    // Every value is a fraction of the frame, and areaRatio stays within 0..1.
    return FaceObservation(
        trackingId = trackingId,
        centerXRatio = (safeLeft + safeRight) / 2f / frameWidth,
        centerYRatio = (safeTop + safeBottom) / 2f / frameHeight,
        areaRatio = width.toFloat() * height / (frameWidth.toFloat() * frameHeight),
        coverage = maxOf(width.toFloat() / frameWidth, height.toFloat() / frameHeight),
    )
}

suspend fun <Frame> legacyProcessCompatibility(
    frame: Frame,
    minFaceCoverage: Float,
    detect: suspend (Frame) -> DetectedFace?,
    recognize: suspend (Frame, DetectedFace) -> RecognitionResult,
    resetActive: () -> Unit,
): RecognitionResult {
    val detection = detect(frame) ?: return RecognitionResult.NoFace
    // A face that is too small clears blink state, so a blink seen from afar does not carry over.
    if (detection.observation.coverage < minFaceCoverage) {
        resetActive()
        return RecognitionResult.TooFar
    }
    return recognize(frame, detection).also { result ->
        if (result is RecognitionResult.Recognized) {
            // After a match, the next recognition needs a new blink.
            resetActive()
        }
    }
}
