/*
 * Retries queuing the ready photo through onQueue, then dispatches Saved with its result, or
 * Failed(true) when it throws.
 */
package com.syrinor.hrcamnative.ui.candidate

import androidx.compose.runtime.MutableLongState
import com.syrinor.hrcamnative.candidate.CandidatePhotoAction
import com.syrinor.hrcamnative.candidate.CandidatePhotoFlow
import com.syrinor.hrcamnative.data.EmployeeEntity
import java.util.concurrent.CancellationException

internal suspend fun retryQueue(
    onQueue: suspend (EmployeeEntity, CandidateCapturedPhoto) -> Boolean,
    employee: EmployeeEntity,
    ready: CandidateCapturedPhoto,
    flow: CandidatePhotoFlow,
    lastInteractionMs: MutableLongState,
) {
    try {
        val saved = onQueue(employee, ready)
        flow.dispatch(CandidatePhotoAction.Saved(saved))
    } catch (cancellation: CancellationException) {
        // This catch must come before Exception, because CancellationException is an Exception and
        // would otherwise become Failed(true).
        throw cancellation
    } catch (error: Exception) {
        flow.dispatch(CandidatePhotoAction.Failed(true))
    }
    // This runs after a success or a caught failure, but not when cancellation propagates.
    touch(lastInteractionMs)
}
