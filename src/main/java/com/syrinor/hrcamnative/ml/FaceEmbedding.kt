/*
 * Accepts an embedding only when it has exactly 192 components, none of them NaN or infinite, and
 * a squared norm above 1e-20, so all-zero vectors fail.
 */
package com.syrinor.hrcamnative.ml

/** Defensive validation for embeddings. */
object FaceEmbedding {
    const val DIMENSION = 192
    private const val MIN_SQUARED_NORM = 1e-20

    fun isValid(vector: FloatArray?): Boolean {
        if (vector == null || vector.size != DIMENSION) return false
        var sum = 0.0
        for (value in vector) {
            if (value.isNaN() || value.isInfinite()) return false
            // Squares are summed in double, so large float components do not overflow the total.
            val component = value.toDouble()
            sum += component * component
        }
        return sum.isFinite() && sum > MIN_SQUARED_NORM
    }
}
