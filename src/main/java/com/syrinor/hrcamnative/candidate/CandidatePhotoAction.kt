/*
 * Lists the inputs the candidate photo screen reacts to: employee selection, countdown and camera
 * events, save requests and results, and the exits. CandidatePhotoFlow.dispatch turns each one
 * into a next state or ignores it.
 */
package com.syrinor.hrcamnative.candidate

import com.syrinor.hrcamnative.data.EmployeeEntity

sealed interface CandidatePhotoAction {
    data class Select(val employee: EmployeeEntity) : CandidatePhotoAction
    data object CountdownTick : CandidatePhotoAction
    data class PhotoReady(val path: String) : CandidatePhotoAction
    data object Retake : CandidatePhotoAction
    data object Save : CandidatePhotoAction
    data class Saved(val queued: Boolean) : CandidatePhotoAction
    data class Failed(val retryable: Boolean) : CandidatePhotoAction
    data object Retry : CandidatePhotoAction
    data object Cancel : CandidatePhotoAction
    data object Timeout : CandidatePhotoAction
    data object Dismiss : CandidatePhotoAction
}
