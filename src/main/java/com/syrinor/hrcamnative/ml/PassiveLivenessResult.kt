/*
 * Passive liveness verdict plus the winning class score averaged over both models.
 */
package com.syrinor.hrcamnative.ml

data class PassiveLivenessResult(
    val isLive: Boolean,
    val confidence: Float
)
