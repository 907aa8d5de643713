/*
 * Immutable state for the QR scan screen: status and helper text, overlay, and an optional error.
 */
package com.syrinor.hrcamnative.ui.qr

import com.syrinor.hrcamnative.ui.scan.ScanOverlay

data class QrScanUiState(
    val status: String = "ПОКАЖИТЕ QR-КОД",
    val helper: String = "Держите код в рамке на расстоянии 30–50 см",
    val overlay: ScanOverlay = ScanOverlay.None,
    val error: String? = null,
)
