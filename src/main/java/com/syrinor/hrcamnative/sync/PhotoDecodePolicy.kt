/*
 * Sets limits and helpers for decoding enrollment photos. It picks a power-of-two sample size that
 * bounds the largest side, copies a stream up to a byte cap, and maps an EXIF orientation to a
 * rotation plus a mirror flag.
 */
package com.syrinor.hrcamnative.sync

import android.media.ExifInterface

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal const val MAX_ENROLLMENT_DOWNLOAD_BYTES: Long = 20L * 1024L * 1024L

internal const val MAX_ENROLLMENT_IMAGE_DIMENSION: Int = 2_048

internal fun calculatePhotoSampleSize(
    width: Int,
    height: Int,
    maxDimension: Int = MAX_ENROLLMENT_IMAGE_DIMENSION,
): Int {
    // Non-positive inputs give 1, which means no downsampling.
    if (width <= 0 || height <= 0 || maxDimension <= 0) return 1
    val largestDimension = maxOf(width, height).toLong()
    var sampleSize = 1
    // Uses ceiling division. For example, with 5000 px and a maximum of 2048, 5000/1 and
    // ceil(5000/2)=2500 are both too large, but ceil(5000/4)=1250 fits, so the result is 4.
    while ((largestDimension + sampleSize - 1L) / sampleSize > maxDimension) {
        if (sampleSize > Int.MAX_VALUE / 2) return Int.MAX_VALUE
        sampleSize *= 2
    }
    return sampleSize
}

internal fun copyWithLimit(input: InputStream, output: OutputStream, maxBytes: Long): Long {
    require(maxBytes >= 0L)
    var total = 0L
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        if (read == 0) continue
        total += read
        // The check runs before the write, so the chunk that crosses the limit is never written.
        // Earlier chunks are already in the output.
        if (total > maxBytes) throw IOException("Photo response exceeds $maxBytes bytes")
        output.write(buffer, 0, read)
    }
    return total
}

internal fun exifTransformFor(orientation: Int): ExifTransform = when (orientation) {
    ExifInterface.ORIENTATION_ROTATE_90 -> ExifTransform(90, false)
    ExifInterface.ORIENTATION_ROTATE_180 -> ExifTransform(180, false)
    ExifInterface.ORIENTATION_ROTATE_270 -> ExifTransform(270, false)
    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> ExifTransform(0, true)
    // Flip vertical is expressed as a 180 rotation with the mirror flag. Transpose and transverse
    // likewise pair a rotation with the mirror flag.
    ExifInterface.ORIENTATION_FLIP_VERTICAL -> ExifTransform(180, true)
    ExifInterface.ORIENTATION_TRANSPOSE -> ExifTransform(90, true)
    ExifInterface.ORIENTATION_TRANSVERSE -> ExifTransform(270, true)
    else -> ExifTransform(0, false)
}
