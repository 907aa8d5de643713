/*
 * Holds a camera failure generation value and adds no behavior.
 */
package com.syrinor.hrcamnative.ui.scan

class FrameLease(
    internal val cameraFailureGeneration: Long,
)
