package com.syrinor.hrcamnative.data

/**
 * Nothing here enforces the volume range; the store clamps on write.
 */
data class SoundSettings(
    /** URI string of the selected sound for a recognized face, or null if none is set. */
    val successSoundUri: String?,
    /** Same for an unrecognized face. */
    val deniedSoundUri: String?,
    /** 0.0 - 1.0 volume multipliers. */
    val successVolume: Float,
    val deniedVolume: Float
)
