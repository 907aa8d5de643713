/*
 * Holds the candidate photo screen as one StateFlow and moves it forward through a reducer.
 * dispatch reads the current state and builds the next one for the action. It returns without a
 * change when the action does not fit the current step. Select starts a fresh three-second
 * countdown for an employee. Cancel, Timeout and Dismiss replace everything with a new state that
 * carries only a timestamp. Each accepted change stamps updatedAtMs from the injected clock.
 */
package com.syrinor.hrcamnative.candidate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CandidatePhotoFlow(private val nowMs: () -> Long) {
    private val mutableState = MutableStateFlow(CandidatePhotoState(updatedAtMs = nowMs()))
    val state: StateFlow<CandidatePhotoState> = mutableState.asStateFlow()

    fun dispatch(action: CandidatePhotoAction) {
        val current = mutableState.value
        val next = when (action) {
            is CandidatePhotoAction.Select -> CandidatePhotoState(
                step = CandidatePhotoStep.Countdown(3),
                employee = action.employee,
                updatedAtMs = nowMs()
            )

            CandidatePhotoAction.CountdownTick -> {
                // Ticks outside a countdown are dropped. The count floors at 1, so 3 goes to 2,
                // then 1, then stays 1; only PhotoReady leaves the countdown.
                val countdown = current.step as? CandidatePhotoStep.Countdown ?: return
                current.copy(
                    step = CandidatePhotoStep.Countdown((countdown.seconds - 1).coerceAtLeast(1)),
                    updatedAtMs = nowMs()
                )
            }

            is CandidatePhotoAction.PhotoReady -> {
                // A photo is accepted only during a countdown, with an employee chosen and a
                // non-blank path. A camera result arriving in any other step is ignored.
                if (current.employee == null || action.path.isBlank() ||
                    current.step !is CandidatePhotoStep.Countdown
                ) return
                current.copy(
                    step = CandidatePhotoStep.Preview,
                    previewPath = action.path,
                    updatedAtMs = nowMs()
                )
            }

            CandidatePhotoAction.Retake -> {
                if (current.step != CandidatePhotoStep.Preview || current.employee == null) return
                // Retake discards the preview path and restarts the countdown at 3 for the same
                // employee.
                current.copy(step = CandidatePhotoStep.Countdown(3), previewPath = null, updatedAtMs = nowMs())
            }

            CandidatePhotoAction.Save -> {
                if (current.step != CandidatePhotoStep.Preview || current.employee == null ||
                    current.previewPath.isNullOrBlank()
                ) return
                current.copy(step = CandidatePhotoStep.Saving, updatedAtMs = nowMs())
            }

            is CandidatePhotoAction.Saved -> {
                // Save results apply only while Saving, so a result arriving in any other step is
                // discarded.
                if (current.step != CandidatePhotoStep.Saving) return
                current.copy(step = CandidatePhotoStep.Done(action.queued), updatedAtMs = nowMs())
            }

            is CandidatePhotoAction.Failed -> {
                if (current.step != CandidatePhotoStep.Saving) return
                current.copy(
                    step = CandidatePhotoStep.Error(action.retryable),
                    updatedAtMs = nowMs()
                )
            }

            CandidatePhotoAction.Retry -> {
                val error = current.step as? CandidatePhotoStep.Error ?: return
                // Retry goes back to Saving only for a retryable error, and only while the
                // employee and preview path are still present.
                if (!error.retryable || current.employee == null || current.previewPath == null) return
                current.copy(step = CandidatePhotoStep.Saving, updatedAtMs = nowMs())
            }

            CandidatePhotoAction.Cancel,
            CandidatePhotoAction.Timeout,
            CandidatePhotoAction.Dismiss -> CandidatePhotoState(updatedAtMs = nowMs())
        }
        mutableState.value = next
    }
}
