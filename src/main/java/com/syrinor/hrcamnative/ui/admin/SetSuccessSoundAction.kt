/*
 * Clears the stored success sound; runSetSuccess suspends, so callers must invoke it from a
 * coroutine.
 */
package com.syrinor.hrcamnative.ui.admin

import com.syrinor.hrcamnative.data.SoundSettingsStore

/**
 * Сбрасывает звук успеха — `soundStore.setSuccess(null)`.
 */
internal class SetSuccessSoundAction(
    private val soundStore: SoundSettingsStore,
) {
    suspend fun runSetSuccess() {
        soundStore.setSuccess(null)
    }
}
