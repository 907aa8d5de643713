/*
 * Pairs a decision with the gate's sequence id for freshness checks.
 */
package com.syrinor.hrcamnative.power

data class QueuedPowerDecision(val decision: PowerDecision, val requestId: Long)
