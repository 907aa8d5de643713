/*
 * Reports true once the same label arrives requiredFrames times in a row; any different label
 * restarts the count at one.
 */
package com.syrinor.hrcamnative.ml

class RecognitionStabilizer(private val requiredFrames: Int = 2) {
    private var pendingLabel: String? = null
    private var count = 0

    fun confirm(label: String): Boolean {
        if (label == pendingLabel) count++ else {
            pendingLabel = label
            count = 1
        }
        return count >= requiredFrames
    }

    fun reset() {
        pendingLabel = null
        count = 0
    }
}
