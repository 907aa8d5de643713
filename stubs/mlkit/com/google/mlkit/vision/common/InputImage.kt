// Stand-in for ML Kit's InputImage (ML Kit's native code can't run on the JVM): only the members
// that the app calls. The detectors in stubs/mlkit read the bitmap it holds.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    /** The bitmap's pixels as ARGB ints, upright (rotation applied is always 0 in the app). */
    fun argbPixels(): IntArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels
    }

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
