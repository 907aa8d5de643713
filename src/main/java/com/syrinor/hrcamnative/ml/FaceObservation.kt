package com.syrinor.hrcamnative.ml

/**
 * One detected face's optional tracking id, center, area and coverage, which
 * FrameProcessingCoordinator compares.
 */
data class FaceObservation(
    val trackingId: Int?,
    val centerXRatio: Float,
    val centerYRatio: Float,
    val areaRatio: Float,
    val coverage: Float,
)
