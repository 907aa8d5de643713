/*
 * Outcome of enrolling one employee: a descriptor when Ready, a reason string when Failed.
 */
package com.syrinor.hrcamnative.faceapi

sealed interface FaceApiEnrollmentResult {
    /**
     * Both cases carry employeeId and sourceVersion, the same keys as FaceApiEnrollmentJob.
     */
    data class Ready(
        val employeeId: String,
        val sourceVersion: Int,
        val descriptor: FloatArray,
    ) : FaceApiEnrollmentResult

    data class Failed(
        val employeeId: String,
        val sourceVersion: Int,
        val reason: String,
    ) : FaceApiEnrollmentResult
}
