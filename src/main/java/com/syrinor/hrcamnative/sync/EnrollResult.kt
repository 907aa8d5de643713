package com.syrinor.hrcamnative.sync

/**
 * failure defaults to null; embedding and localPath are both nullable.
 */
data class EnrollResult(
    val embedding: FloatArray?,
    val localPath: String?,
    val failure: EnrollmentFailure? = null
)
