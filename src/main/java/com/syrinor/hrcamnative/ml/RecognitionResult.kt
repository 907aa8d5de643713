/*
 * Lists every outcome of processing one frame; only a recognized face carries a label and
 * similarity.
 */
package com.syrinor.hrcamnative.ml

sealed class RecognitionResult {
    object NoFace : RecognitionResult()
    object TooFar : RecognitionResult()
    object Spoof : RecognitionResult()
    object NeedBlink : RecognitionResult()
    object Unknown : RecognitionResult()
    data class Recognized(val label: String, val similarity: Float) : RecognitionResult()
}
