/*
 * Turns timestamped face detections and recognizer outcomes into stage decisions for a recognition
 * flow. Callers gate frames with shouldAnalyze and feed each detection to onDetection. After
 * RECOGNIZE, they report the result through onMatch, onFailure or onNeedBlink. markAccepted then
 * holds POST_SUCCESS until enough time has passed and the face has left. All methods share the
 * fields below, and resetSession clears them together.
 */
package com.syrinor.hrcamnative.ml

import kotlin.math.abs

/**
 * Per-frame detection/confirmation state machine. Not thread-safe.
 */
class FrameProcessingCoordinator(
    private val detectionIntervalMs: Long = 150,
    private val stableFaceMs: Long = 300,
    private val confirmationDelayMs: Long = 350,
    private val failureCooldownMs: Long = 600,
    private val minCoverage: Float = 0.20f,
    private val postSuccessMs: Long = 3_000,
    private val clearDetectionsRequired: Int = 3,
) {
    /**
     * Long.MIN_VALUE marks that no frame has been analyzed yet, so the first call passes without a
     * subtraction that could overflow.
     */
    private var lastDetectionAt = Long.MIN_VALUE
    private var currentFace: FaceObservation? = null
    private var stableSince = 0L
    private var confirmationEligibleAt = 0L
    private var failureCooldownUntil = 0L
    private var candidateId: String? = null
    private var acceptedAt: Long? = null
    private var clearDetections = 0

    /**
     * Example with the 150 ms interval: frames at 0, 100 and 160 ms give true, false, true,
     * because only accepted frames move lastDetectionAt.
     */
    fun shouldAnalyze(nowMs: Long): Boolean {
        if (lastDetectionAt != Long.MIN_VALUE && nowMs - lastDetectionAt < detectionIntervalMs) return false
        lastDetectionAt = nowMs
        return true
    }

    fun onDetection(face: FaceObservation?, nowMs: Long): DetectionDecision {
        // Leaving POST_SUCCESS needs both postSuccessMs elapsed and clearDetectionsRequired
        // consecutive empty frames, and any face resets the count; with defaults and acceptance at
        // 0, empty frames at 3000, 3150 and 3300 ms release on the third.
        acceptedAt?.let { acceptedAt ->
            clearDetections = if (face == null) clearDetections + 1 else 0
            if (nowMs - acceptedAt < postSuccessMs || clearDetections < clearDetectionsRequired) {
                return DetectionDecision(DetectionStage.POST_SUCCESS)
            }
            this.acceptedAt = null
            resetAttempt()
            return DetectionDecision(DetectionStage.NO_FACE, resetRecognitionState = true)
        }

        if (face == null) {
            resetAttempt()
            return DetectionDecision(DetectionStage.NO_FACE, resetRecognitionState = true)
        }
        if (face.coverage < minCoverage) {
            resetAttempt()
            return DetectionDecision(DetectionStage.TOO_FAR, resetRecognitionState = true)
        }

        val known = currentFace
        // A new or different face restarts stabilization and drops any pending candidate.
        if (known == null || !sameFace(known, face)) {
            resetAttempt()
            currentFace = face
            stableSince = nowMs
            return DetectionDecision(DetectionStage.STABILIZING, resetRecognitionState = true)
        }
        currentFace = face
        // The order sets priority: an unstable face reports STABILIZING before cooldown, and
        // cooldown comes before the confirmation wait; with stableSince 0, RECOGNIZE is possible
        // from 300 ms unless a later cooldown or eligibility time applies.
        if (nowMs - stableSince < stableFaceMs) return DetectionDecision(DetectionStage.STABILIZING)
        if (nowMs < failureCooldownUntil) return DetectionDecision(DetectionStage.FAILURE_COOLDOWN)
        if (nowMs < confirmationEligibleAt) return DetectionDecision(DetectionStage.WAITING)
        return DetectionDecision(DetectionStage.RECOGNIZE)
    }

    /**
     * Confirmation needs the same id twice, the second at least confirmationDelayMs after the
     * first; a first match at 1000 sets eligibility to 1350, so a repeat at 1200 waits and one at
     * 1400 confirms, while a different id fails the attempt.
     */
    fun onMatch(employeeId: String, nowMs: Long): MatchDecision {
        val activeCandidate = candidateId
        if (activeCandidate == null) {
            candidateId = employeeId
            confirmationEligibleAt = nowMs + confirmationDelayMs
            return MatchDecision.AwaitingConfirmation(employeeId)
        }
        if (activeCandidate != employeeId) {
            onFailure(nowMs)
            return MatchDecision.Rejected
        }
        return if (nowMs >= confirmationEligibleAt) {
            MatchDecision.Confirmed(employeeId)
        } else {
            MatchDecision.AwaitingConfirmation(employeeId)
        }
    }

    /**
     * Leaves currentFace and stableSince alone, so the same face skips restabilizing and can reach
     * RECOGNIZE once the cooldown ends.
     */
    fun onFailure(nowMs: Long) {
        candidateId = null
        confirmationEligibleAt = 0
        failureCooldownUntil = nowMs + failureCooldownMs
    }

    /**
     * Drop the stale match and only throttle the next try by one detection interval,
     * without the failure cooldown that onFailure() would apply.
     */
    fun onNeedBlink(nowMs: Long) {
        candidateId = null
        confirmationEligibleAt = nowMs + detectionIntervalMs
    }

    /**
     * Clearing failureCooldownUntil keeps an earlier failure from delaying the next attempt after
     * POST_SUCCESS.
     */
    fun markAccepted(nowMs: Long) {
        acceptedAt = nowMs
        clearDetections = 0
        failureCooldownUntil = 0
        resetAttempt()
    }

    fun resetSession() {
        lastDetectionAt = Long.MIN_VALUE
        currentFace = null
        stableSince = 0
        confirmationEligibleAt = 0
        failureCooldownUntil = 0
        candidateId = null
        acceptedAt = null
        clearDetections = 0
    }

    /**
     * Keeps failureCooldownUntil, so losing or switching the face does not lift a running
     * cooldown.
     */
    private fun resetAttempt() {
        currentFace = null
        stableSince = 0
        confirmationEligibleAt = 0
        candidateId = null
    }

    private fun sameFace(a: FaceObservation, b: FaceObservation): Boolean {
        // When both observations carry tracker ids, the ids alone decide; otherwise position and
        // size do.
        if (a.trackingId != null && b.trackingId != null) return a.trackingId == b.trackingId
        val near = abs(a.centerXRatio - b.centerXRatio) <= 0.12f && abs(a.centerYRatio - b.centerYRatio) <= 0.12f
        // Area change relative to the earlier face, with the divisor floored above zero; area 0.20
        // to 0.26 gives 0.30 and counts as the same face, while 0.28 gives 0.40 and restarts
        // stabilization.
        val resizeRatio = abs(a.areaRatio - b.areaRatio) / a.areaRatio.coerceAtLeast(0.0001f)
        return near && resizeRatio <= 0.35f
    }
}
