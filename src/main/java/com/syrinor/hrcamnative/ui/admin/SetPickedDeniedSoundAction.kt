/*
 * Saves a denied-sound path given at construction; unlike the reset action, it passes a non-null
 * String to setDenied.
 */
package com.syrinor.hrcamnative.ui.admin

import com.syrinor.hrcamnative.data.SoundSettingsStore

/**
 * Сохраняет выбранный звук отказа — `soundStore.setDenied(path)`.
 */
internal class SetPickedDeniedSoundAction(
    private val soundStore: SoundSettingsStore,
    private val path: String,
) {
    suspend fun runSetPickedDenied() {
        soundStore.setDenied(path)
    }
}
