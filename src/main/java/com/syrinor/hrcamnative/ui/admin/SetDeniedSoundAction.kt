/*
 * Clears the stored denied sound; runSetDenied suspends, so callers must invoke it from a
 * coroutine.
 */
package com.syrinor.hrcamnative.ui.admin

import com.syrinor.hrcamnative.data.SoundSettingsStore

/**
 * Сбрасывает звук отказа — `soundStore.setDenied(null)`.
 */
internal class SetDeniedSoundAction(
    private val soundStore: SoundSettingsStore,
) {
    suspend fun runSetDenied() {
        soundStore.setDenied(null)
    }
}
