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
        // Losing the face clears blink state, so a blink seen before the face left cannot count
        // for whoever appears next.
        val face = analyzer.largestFace(frame) ?: run {
            active.reset()
            return null
        }
        val box = face.boundingBox
        // A missing eye probability counts as open (1f), so an unreadable eye never registers as a
        // blink.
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
        val live = passive.analyze(frame, b.left, b.top, b.right - b.left, b.bottom - b.top)
        // Blink state is kept across frames, so NEED_ACTIVE leaves it intact and a later frame can
        // complete the blink; SPOOF clears it so the next attempt needs a fresh blink.
        return when (policy.decide(live.isLive, live.confidence, active.blinked)) {
            LivenessDecision.SPOOF -> {
                active.reset()
                RecognitionResult.Spoof
            }
            LivenessDecision.NEED_ACTIVE -> RecognitionResult.NeedBlink
            LivenessDecision.LIVE -> {
                // The embedder receives the face crop resized to 112 pixels.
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
