/*
 * Tallies from one prepare run, where total equals prepared plus failed.
 */
package com.syrinor.hrcamnative.faceapi

data class FaceApiPreparationResult(
    val total: Int,
    val prepared: Int,
    val failed: Int
)
