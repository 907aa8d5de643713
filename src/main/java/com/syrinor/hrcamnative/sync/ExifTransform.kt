/*
 * Holds a rotation in degrees and an optional horizontal flip, both defaulting to no change.
 */
package com.syrinor.hrcamnative.sync

data class ExifTransform(
    val rotationDegrees: Int = 0,
    val flipHorizontal: Boolean = false,
)
