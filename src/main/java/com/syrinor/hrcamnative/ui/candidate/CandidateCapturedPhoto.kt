/*
 * Holds a captured candidate photo as both a file path and a Bitmap.
 */
package com.syrinor.hrcamnative.ui.candidate

import android.graphics.Bitmap

internal data class CandidateCapturedPhoto(
    val path: String,
    val bitmap: Bitmap,
)
