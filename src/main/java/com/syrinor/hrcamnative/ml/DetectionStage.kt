/*
 * Lists the seven stages a detection decision can report.
 */
package com.syrinor.hrcamnative.ml

enum class DetectionStage {
    NO_FACE,
    TOO_FAR,
    STABILIZING,
    WAITING,
    FAILURE_COOLDOWN,
    RECOGNIZE,
    POST_SUCCESS,
}
