/*
 * Latches blinked once eye-open readings fall to or below the close threshold and later reach the
 * open threshold.
 */
package com.syrinor.hrcamnative.ml

class ActiveLiveness(
    private val openThreshold: Float = .70f,
    private val closeThreshold: Float = .30f,
) {
    var blinked: Boolean = false
        private set

    private var sawClosed = false

    fun update(eyeOpenProbability: Float) {
        if (eyeOpenProbability <= closeThreshold) {
            sawClosed = true
        } else if (eyeOpenProbability >= openThreshold && sawClosed) {
            blinked = true
            sawClosed = false
        }
    }

    fun reset() {
        sawClosed = false
        blinked = false
    }
}
