/*
 * Outcomes of face matching; both non-rejected cases carry the matched employee id.
 */
package com.syrinor.hrcamnative.ml

sealed interface MatchDecision {
    data class Confirmed(val employeeId: String) : MatchDecision

    data class AwaitingConfirmation(val employeeId: String) : MatchDecision

    data object Rejected : MatchDecision
}
