/*
 * Outcome codes that FaceMatcher.evaluate records for each way a match attempt ends.
 */
package com.syrinor.hrcamnative.ml

enum class FaceMatchReason {
    EMPTY_ENROLLMENT,
    INVALID_QUERY,
    NO_COMPATIBLE_VECTORS,
    BELOW_THRESHOLD,
    AMBIGUOUS,
    MATCHED,
}
