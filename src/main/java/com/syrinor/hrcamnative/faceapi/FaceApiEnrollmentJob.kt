/*
 * Bundles an employee ID, source version and photo source for one enrollment.
 */
package com.syrinor.hrcamnative.faceapi

data class FaceApiEnrollmentJob(
    val employeeId: String,
    val sourceVersion: Int,
    val source: FaceApiPhotoSource,
)
