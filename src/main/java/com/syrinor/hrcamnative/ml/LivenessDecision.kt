/*
 * Three outcomes a liveness check can report.
 */
package com.syrinor.hrcamnative.ml

enum class LivenessDecision { LIVE, SPOOF, NEED_ACTIVE }
