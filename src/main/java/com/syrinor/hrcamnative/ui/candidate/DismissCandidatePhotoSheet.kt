/*
 * Dismiss callback for the candidate photo sheet, which hands the flow, the caller's onDismiss and
 * the captured-photo state to dismiss.
 */
package com.syrinor.hrcamnative.ui.candidate

import androidx.compose.runtime.MutableState
import com.syrinor.hrcamnative.candidate.CandidatePhotoFlow

private class DismissCandidatePhotoSheet(
    private val flow: CandidatePhotoFlow,
    private val onDismiss: () -> Unit,
    private val capturedPhoto: MutableState<CandidateCapturedPhoto?>,
) : Function0<Unit> {
    /**
     * All three values are passed on unchanged.
     */
    override fun invoke() { dismiss(flow, onDismiss, capturedPhoto) }
}
