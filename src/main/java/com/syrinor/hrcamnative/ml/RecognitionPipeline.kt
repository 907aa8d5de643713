/*
 * Finds the largest face in a frame, checks that it is live, and matches it against enrolled
 * embeddings. detect must run before recognize on the same frame: it supplies the face box and
 * feeds the averaged eye-open value into the active-liveness state. That state carries across
 * frames and is cleared on a frame with no face, on a spoof decision and by resetAttempt.
 * recognize crops and embeds the face only when the liveness policy returns LIVE.
 * legacyProcessCompatibility chains the two steps and adds a minimum-coverage gate.
 */
package com.syrinor.hrcamnative.ml

import android.content.Context
import android.graphics.Bitmap

class RecognitionPipeline(context: Context) {
    private val analyzer = MlKitFaceAnalyzer()
    private val embedder = FaceEmbedder(context)
    private val passive = PassiveLivenessDetector(context)
    private val active = ActiveLiveness()
    private val policy = LivenessPolicy()
    private val matcher = FaceMatcher()

    suspend fun detect(frame: Bitmap): DetectedFace? {
        // Clearing the active state when no face is found stops a blink from an earlier face
        // counting for the next one.
        val face = analyzer.largestFace(frame) ?: run {
            active.reset()
            return null
        }
        val box = face.boundingBox
        // A missing probability counts as fully open, so unknown eyes never look like a blink;
        // left 0.2 with right null gives 0.6.
        val eyes = ((face.leftEyeOpenProbability ?: 1f) + (face.rightEyeOpenProbability ?: 1f)) / 2f
        active.update(eyes)
        return DetectedFace(
            box = BoxRect(box.left, box.top, box.right, box.bottom),
            observation = faceObservation(
                trackingId = face.trackingId,
                left = box.left,
                top = box.top,
                right = box.right,
                bottom = box.bottom,
                frameWidth = frame.width,
                frameHeight = frame.height,
            ),
        )
    }

    suspend fun recognize(
        frame: Bitmap,
        detection: DetectedFace,
        enrolled: List<Pair<String, FloatArray>>,
    ): RecognitionResult {
        val b = detection.box
        // The box edges are converted to x, y, width and height for the passive check.
        val live = passive.analyze(frame, b.left, b.top, b.right - b.left, b.bottom - b.top)
        return when (policy.decide(live.isLive, live.confidence, active.blinked)) {
            LivenessDecision.SPOOF -> {
                // After a spoof the blink state is cleared, so a fresh blink is needed on a later
                // attempt.
                active.reset()
                RecognitionResult.Spoof
            }
            LivenessDecision.NEED_ACTIVE -> RecognitionResult.NeedBlink
            LivenessDecision.LIVE -> {
                // The embedding and match are computed only on the LIVE path; a null best match
                // becomes Unknown.
                val emb = embedder.embed(ImageUtils.cropAndResize(frame, b, 112))
                val best = matcher.findBest(emb, enrolled)
                if (best == null) RecognitionResult.Unknown
                else RecognitionResult.Recognized(best.label, best.similarity)
            }
        }
    }

    fun resetAttempt() = active.reset()

    fun close() {
        analyzer.close()
        embedder.close()
        passive.close()
    }
}

fun faceObservation(
    trackingId: Int?,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    frameWidth: Int,
    frameHeight: Int,
): FaceObservation {
    // Both frame sizes must be positive because they are divisors below; otherwise require throws
    // IllegalArgumentException.
    require(frameWidth > 0) { "frameWidth must be > 0" }
    require(frameHeight > 0) { "frameHeight must be > 0" }

    // Swapped edges are reordered, then each edge is clamped to the frame; left -20, right 80,
    // width 100 gives 0..80, so coverage is 0.8.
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

/**
 * A missing face gives NoFace, and a face below minFaceCoverage resets the active state and gives
 * TooFar. Otherwise recognize runs, and a Recognized result also resets the active state so the
 * next attempt starts clean.
 */
suspend fun <Frame> legacyProcessCompatibility(
    frame: Frame,
    minFaceCoverage: Float,
    detect: suspend (Frame) -> DetectedFace?,
    recognize: suspend (Frame, DetectedFace) -> RecognitionResult,
    resetActive: () -> Unit,
): RecognitionResult {
    val detection = detect(frame) ?: return RecognitionResult.NoFace
    if (detection.observation.coverage < minFaceCoverage) {
        resetActive()
        return RecognitionResult.TooFar
    }
    return recognize(frame, detection).also { result ->
        if (result is RecognitionResult.Recognized) {
            resetActive()
        }
    }
}
