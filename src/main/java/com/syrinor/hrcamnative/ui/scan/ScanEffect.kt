/*
 * Two one-off effects a scan can emit, as singleton objects.
 */
package com.syrinor.hrcamnative.ui.scan

sealed interface ScanEffect {
    data object PlaySuccess : ScanEffect
    data object FaceActivity : ScanEffect
}
