/*
 * Combines passive liveness with an optional blink check into one decision: a passive spoof always
 * wins, and a confident live result skips the blink.
 */
package com.syrinor.hrcamnative.ml

class LivenessPolicy(
    private val confidentThreshold: Float = 0.8f
) {
    fun decide(
        passiveLive: Boolean,
        passiveConfidence: Float,
        activeBlinked: Boolean
    ): LivenessDecision {
        if (!passiveLive) return LivenessDecision.SPOOF
        if (passiveConfidence >= confidentThreshold) return LivenessDecision.LIVE
        return if (activeBlinked) LivenessDecision.LIVE else LivenessDecision.NEED_ACTIVE
    }
}
