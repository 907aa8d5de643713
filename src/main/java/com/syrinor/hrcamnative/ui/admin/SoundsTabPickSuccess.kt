package com.syrinor.hrcamnative.ui.admin

import com.syrinor.hrcamnative.data.SoundSettingsStore

// Coroutine body launched by the SoundsTab success-sound picker: stores the chosen sound.
internal suspend fun soundsTabPickSuccess(store: SoundSettingsStore, s: String) {
    // The picked value is stored as given, with no checks here.
    store.setSuccess(s)
}
