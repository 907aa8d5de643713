/*
 * Writes a progress text into the message state on the main dispatcher, whichever thread calls it.
 */
package com.syrinor.hrcamnative.ui.admin

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun settingsTabFaceResult(
    progress: String,
    message: MutableState<String>,
) = withContext(Dispatchers.Main) {
    message.value = progress
}
