/*
 * Pairs a face's bounding box with its FaceObservation.
 */
package com.syrinor.hrcamnative.ml

data class DetectedFace(
    val box: BoxRect,
    val observation: FaceObservation,
)
