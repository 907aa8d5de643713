package com.syrinor.hrcamnative.sync

/**
 * failure defaults to null; embedding and photoPath are both nullable.
 */
data class EnrollResult(
    val embedding: FloatArray?,
    val photoPath: String?,
    val failure: EnrollmentFailure? = null
)
