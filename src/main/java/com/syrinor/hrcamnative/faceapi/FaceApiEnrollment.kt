/*
 * Pairs an employee ID with its face descriptor array.
 */
package com.syrinor.hrcamnative.faceapi

data class FaceApiEnrollment(
    val employeeId: String,
    val descriptor: FloatArray,
)
