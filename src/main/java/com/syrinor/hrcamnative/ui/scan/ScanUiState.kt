/*
 * Immutable scan screen state; every field except status has a neutral default.
 */
package com.syrinor.hrcamnative.ui.scan

data class ScanUiState(
    val status: String,
    val helper: String? = null,
    val tone: ScanTone = ScanTone.NONE,
    val showDeniedFlash: Boolean = false,
    val showFallback: Boolean = false,
    val overlay: ScanOverlay = ScanOverlay.None,
)
