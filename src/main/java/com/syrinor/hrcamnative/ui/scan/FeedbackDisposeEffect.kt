/*
 * Releases the success feedback when the Compose effect is disposed.
 */
package com.syrinor.hrcamnative.ui.scan

import androidx.compose.runtime.DisposableEffectResult

class FeedbackDisposeEffect(
    private val feedback: SuccessFeedback,
) : DisposableEffectResult {
    override fun dispose() {
        feedback.release()
    }
}
