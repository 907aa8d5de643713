/*
 * Prepares bitmaps for model input and normalizes embeddings. It crops a box to a square of fixed
 * size and packs pixels into direct float buffers in native byte order, one with mean/std
 * normalization in RGB order and one raw in BGR order. It also scales vectors to unit length.
 */
package com.syrinor.hrcamnative.ml

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.sqrt

object ImageUtils {

    /** Crop a BoxRect region (clamped) and resize to outSize×outSize. */
    fun cropAndResize(src: Bitmap, box: BoxRect, outSize: Int): Bitmap {
        val l = box.left.coerceIn(0, src.width - 1)
        val t = box.top.coerceIn(0, src.height - 1)
        // Clamping keeps the crop inside the bitmap and at least 1×1; on a 640-wide bitmap, left
        // 600 and right 700 give width 40.
        val w = (box.right - box.left).coerceAtLeast(1).coerceAtMost(src.width - l)
        val h = (box.bottom - box.top).coerceAtLeast(1).coerceAtMost(src.height - t)
        val cropped = Bitmap.createBitmap(src, l, t, w, h)
        // Equal output sides stretch a non-square crop instead of padding it.
        return Bitmap.createScaledBitmap(cropped, outSize, outSize, true)
    }

    /**
     * Bitmap → normalized RGB float buffer (global mean/std) NHWC [1,H,W,3].
     */
    fun toRgbFloatBuffer(bitmap: Bitmap, size: Int, mean: Float, std: Float): ByteBuffer {
        // Four bytes per float and three floats per pixel; the later rewind leaves position 0 for
        // the reader.
        val bb = ByteBuffer.allocateDirect(4 * size * size * 3).order(ByteOrder.nativeOrder())
        val px = IntArray(size * size)
        // Reads a size×size region from the top-left corner, so the bitmap must be at least that
        // large, as cropAndResize output is.
        bitmap.getPixels(px, 0, size, 0, 0, size, size)
        for (c in px) {
            val r = ((c shr 16) and 0xFF).toFloat()
            val g = ((c shr 8) and 0xFF).toFloat()
            val b = (c and 0xFF).toFloat()
            // Example with mean 127.5 and std 128: a red byte of 255 becomes about 0.996.
            bb.putFloat((r - mean) / std)
            bb.putFloat((g - mean) / std)
            bb.putFloat((b - mean) / std)
        }
        bb.rewind()
        return bb
    }

    /** Bitmap → raw BGR float buffer (0–255, no mean/std). */
    fun toBgrRawFloatBuffer(bitmap: Bitmap, size: Int): ByteBuffer {
        val bb = ByteBuffer.allocateDirect(4 * size * size * 3).order(ByteOrder.nativeOrder())
        val px = IntArray(size * size)
        bitmap.getPixels(px, 0, size, 0, 0, size, size)
        for (c in px) {
            val b = (c and 0xFF).toFloat()          // B is the low byte of an ARGB int
            val g = ((c shr 8) and 0xFF).toFloat()
            val r = ((c shr 16) and 0xFF).toFloat()
            bb.putFloat(b)                          // channel0 = B
            bb.putFloat(g)                          // channel1 = G
            bb.putFloat(r)                          // channel2 = R
        }
        bb.rewind()
        return bb
    }

    fun l2Normalize(v: FloatArray, eps: Float = 1e-10f): FloatArray {
        var sum = 0f
        for (x in v) sum += x * x
        // eps floors the squared norm, so an all-zero vector stays zeros instead of dividing by
        // zero; [3,4] becomes [0.6,0.8].
        val n = sqrt(max(sum, eps))
        return FloatArray(v.size) { v[it] / n }
    }
}
