/*
 * Holds the app-wide power mode and sends every change through a gate before publishing it on the
 * main thread. bumpActivity and setMode each get a numbered request from the gate. Only the newest
 * request, whose timestamp still matches the current activity time, gets applied.
 */
package com.syrinor.hrcamnative.power

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.StateFlow

object AppPowerState {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val decisionGate = PowerDecisionGate(System.currentTimeMillis())
    private val publisher = PowerModePublisher()
    val mode: StateFlow<PowerMode> = publisher.mode

    val lastActivityMs: Long
        get() = decisionGate.lastActivityMs

    fun bumpActivity() {
        postIfFresh(decisionGate.bumpActivity(System.currentTimeMillis()))
    }

    fun setMode(decision: PowerDecision) {
        decisionGate.queueIfFresh(decision)?.let(::postIfFresh)
    }

    private fun postIfFresh(request: QueuedPowerDecision) {
        if (!decisionGate.isCurrent(request)) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyIfFresh(request)
        } else {
            mainHandler.post { applyIfFresh(request) }
        }
    }

    /**
     * Checked again on the main thread because a newer bump may be queued between post and run;
     * equal modes are not republished.
     */
    private fun applyIfFresh(request: QueuedPowerDecision) {
        if (!decisionGate.isCurrent(request)) return
        val next = request.decision.mode
        if (mode.value != next) {
            publisher.publish(next)
        }
    }
}
