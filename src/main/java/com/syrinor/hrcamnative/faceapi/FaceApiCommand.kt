/*
 * Closed set of commands: start or replace enrollment under a generation number, enroll one
 * employee from a photo data URL, or stop.
 */
package com.syrinor.hrcamnative.faceapi

sealed interface FaceApiCommand {
    data class Start(val generation: Long) : FaceApiCommand
    data class ReplaceEnrollment(
        val generation: Long,
        val descriptors: List<FaceApiEnrollment>,
    ) : FaceApiCommand
    data class EnrollPhoto(
        val employeeId: String,
        val sourceVersion: Int,
        val photoDataUrl: String,
    ) : FaceApiCommand
    data object Stop : FaceApiCommand
}
