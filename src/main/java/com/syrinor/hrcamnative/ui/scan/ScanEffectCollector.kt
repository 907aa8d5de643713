/*
 * Routes each scan effect: success plays the feedback, and face activity bumps the app power-state
 * activity.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.power.AppPowerState

import kotlinx.coroutines.flow.FlowCollector

internal class ScanEffectCollector(
    private val feedback: SuccessFeedback,
) : FlowCollector<ScanEffect> {
    override suspend fun emit(value: ScanEffect) =
        when (value) {
            ScanEffect.PlaySuccess -> feedback.playSuccess()
            ScanEffect.FaceActivity -> AppPowerState.bumpActivity()
        }
}
