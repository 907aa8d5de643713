package com.syrinor.hrcamnative.ui.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.Base64

/**
 * Convert a JPEG data URI frame back to a downsampled Bitmap.
 * Frames are untrusted input: keep both encoded and decoded memory ceilings
 * explicit so one malformed image cannot allocate unbounded heap.
 */
internal object FaceApiEventFrameDecoder {
    private const val PREFIX = "data:image/jpeg;base64,"
    private const val MAX_ENCODED_CHARS = 3_000_000
    private const val MAX_DECODED_BYTES = 2_000_000
    private const val TARGET_PIXELS = 1_000_000L

    fun decode(dataUrl: String?): Bitmap? {
        if (dataUrl == null || !dataUrl.startsWith(PREFIX) || dataUrl.length > MAX_ENCODED_CHARS) return null
        // Malformed base64 throws, and runCatching turns that into null.
        val bytes = runCatching {
            Base64.getDecoder().decode(dataUrl.substring(PREFIX.length))
        }.getOrNull() ?: return null
        if (bytes.size > MAX_DECODED_BYTES) return null

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This only reads the header, so no pixel memory is allocated; a non-positive size means
        // the data is not decodable.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Power-of-two factor, doubled until at most 1,000,000 pixels remain. For example,
        // 4000x3000 gives 3,000,000 pixels at 2 and 750,000 at 4, so the factor is 4.
        var sampleSize = 1
        while (
            bounds.outWidth.toLong() / sampleSize * (bounds.outHeight / sampleSize) >
            TARGET_PIXELS
        ) {
            sampleSize *= 2
        }
        // Decode failures, including thrown errors, yield null.
        return runCatching {
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                }
            )
        }.getOrNull()
    }
}
