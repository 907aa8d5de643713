/*
 * Result of the enrollment gate: whether enrollment is enabled, plus optional helper text.
 */
package com.syrinor.hrcamnative.ui.candidate

internal data class CandidateEnrollmentGateState(
    val enabled: Boolean,
    val helper: String?,
)
