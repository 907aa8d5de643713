/*
 * Pure rules for the candidate photo UI: when recognition runs, the countdown steps, when capture
 * is allowed, and when to dismiss for a site change or inactivity.
 */
package com.syrinor.hrcamnative.ui.candidate

object CandidatePhotoUiPolicy {
    const val TIMEOUT_MS = 60_000L
    private const val MIN_FACE_COVERAGE = 0.20f

    fun recognitionEnabled(mode: CandidatePhotoUiMode): Boolean = mode == CandidatePhotoUiMode.CLOSED
    fun countdown(): List<Int> = listOf(3, 2, 1)
    /**
     * For example, [0.25] allows capture, while [0.15], [0.25, 0.3] or an empty list do not.
     */
    fun captureAllowed(faceCoverages: List<Float>): Boolean = faceCoverages.size == 1 && faceCoverages.single() >= MIN_FACE_COVERAGE
    fun shouldDismissForSiteChange(mode: CandidatePhotoUiMode, openedSiteId: Int, currentSiteId: Int): Boolean = mode != CandidatePhotoUiMode.CLOSED && openedSiteId != currentSiteId
    /**
     * Inclusive: last 1_000 and now 61_000 differ by exactly 60_000, so this returns true.
     */
    fun hasTimedOut(lastInteractionMs: Long, nowMs: Long): Boolean = nowMs - lastInteractionMs >= TIMEOUT_MS
}
