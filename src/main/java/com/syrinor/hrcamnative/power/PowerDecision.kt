package com.syrinor.hrcamnative.power

/**
 * lastActivityMs is the activity time this mode was computed from.
 */
data class PowerDecision(val mode: PowerMode, val lastActivityMs: Long)
