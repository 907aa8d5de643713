/*
 * Writes a volume fixed at construction as the denied-sound volume; no range check happens here
 * before the store call.
 */
package com.syrinor.hrcamnative.ui.admin

import com.syrinor.hrcamnative.data.SoundSettingsStore

/**
 * Сохраняет громкость звука отказа — `soundStore.setDeniedVolume(volume)`.
 */
internal class SetDeniedVolumeAction(
    private val soundStore: SoundSettingsStore,
    private val volume: Float,
) {
    suspend fun runSetDeniedVolume() {
        soundStore.setDeniedVolume(volume)
    }
}
