/*
 * Effect cleanup that reports CLOSED through the callback whenever the effect is disposed.
 */
package com.syrinor.hrcamnative.ui.candidate

import androidx.compose.runtime.DisposableEffectResult

private class ModeChangeDisposable(
    private val onModeChange: (CandidatePhotoUiMode) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onModeChange(CandidatePhotoUiMode.CLOSED)
    }
}
