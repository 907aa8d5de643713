/*
 * Carries a detection stage and whether recognition state should reset, which defaults to false.
 */
package com.syrinor.hrcamnative.ml

data class DetectionDecision(
    val stage: DetectionStage,
    val resetRecognitionState: Boolean = false,
)
