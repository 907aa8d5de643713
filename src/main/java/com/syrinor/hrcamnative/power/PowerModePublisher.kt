/*
 * Wraps a MutableStateFlow that starts at ACTIVE by default and exposes it read-only; publish sets
 * the value, and StateFlow ignores equal values.
 */
package com.syrinor.hrcamnative.power

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PowerModePublisher(initial: PowerMode = PowerMode.ACTIVE) {
    private val mutableMode = MutableStateFlow(initial)
    val mode: StateFlow<PowerMode> = mutableMode.asStateFlow()

    fun publish(next: PowerMode) {
        mutableMode.value = next
    }
}
