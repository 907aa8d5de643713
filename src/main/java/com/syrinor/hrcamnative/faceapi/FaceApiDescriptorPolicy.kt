/*
 * Validates face descriptors, which must hold exactly 128 floats, none NaN or infinite; a null
 * array fails.
 */
package com.syrinor.hrcamnative.faceapi

object FaceApiDescriptorPolicy {
    const val CURRENT_VERSION = 1
    const val MODEL_ID = "face_api_0_22_2"
    const val DIMENSION = 128

    fun isValid(value: FloatArray?): Boolean =
        value?.size == DIMENSION && value.all { it.isFinite() }

    /**
     * A descriptor is current only if policyVersion equals CURRENT_VERSION as well, and that check
     * runs before the array scan.
     */
    fun isCurrent(
        value: FloatArray?,
        policyVersion: Int,
    ): Boolean = policyVersion == CURRENT_VERSION && isValid(value)
}
