/*
 * Writes a volume fixed at construction as the success-sound volume; no range check happens here
 * before the store call.
 */
package com.syrinor.hrcamnative.ui.admin

import com.syrinor.hrcamnative.data.SoundSettingsStore

/**
 * Сохраняет громкость звука успеха — `soundStore.setSuccessVolume(volume)`.
 */
internal class SetSuccessVolumeAction(
    private val soundStore: SoundSettingsStore,
    private val volume: Float,
) {
    suspend fun runSetSuccessVolume() {
        soundStore.setSuccessVolume(volume)
    }
}
