/*
 * Closed set of steps in the candidate photo flow, so a when over them can be exhaustive.
 */
package com.syrinor.hrcamnative.candidate

sealed interface CandidatePhotoStep {
    data object Search : CandidatePhotoStep
    data object Preview : CandidatePhotoStep
    data class Countdown(val seconds: Int) : CandidatePhotoStep {
        /**
         * Any value outside 1 to 3, such as 0, throws IllegalArgumentException.
         */
        init { require(seconds in 1..3) }
    }
    data object Saving : CandidatePhotoStep
    data class Done(val queued: Boolean) : CandidatePhotoStep
    data class Error(val retryable: Boolean) : CandidatePhotoStep
}
