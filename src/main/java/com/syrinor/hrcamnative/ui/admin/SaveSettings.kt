/*
 * Saves the server URL and site id typed on the admin screen, clears stored enrollment when either
 * one changed, queues an enrollment request and reports success through the message state.
 */
package com.syrinor.hrcamnative.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore
import com.syrinor.hrcamnative.sync.enqueueTerminalEnrollment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class SaveSettings(
    private val configStore: AppConfigStore,
    private val terminalEnrollmentStore: TerminalEnrollmentStore,
    private val context: Context,
    private val siteIdText: MutableState<String>,
    private val serverUrl: MutableState<String>,
    private val message: MutableState<String>,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // Text that is not a valid integer, such as an empty field or "12a", is saved as site 0.
        val siteId = siteIdText.value.toIntOrNull() ?: 0
        // Whitespace is trimmed first, then trailing slashes, so " x/api// " is stored as "x/api"
        // and compares equal to an earlier save of "x/api".
        val url = serverUrl.value.trim().trimEnd('/')
        // The previous config has to be read before setConfig so the comparison below sees the old
        // values.
        val config = configStore.config.first()
        configStore.setConfig(url, siteId)
        // A changed server or site makes the stored enrollment obsolete.
        if (config.siteId != siteId || config.serverUrl != url) {
            terminalEnrollmentStore.clearForSite(siteId)
        }
        // Enrollment is queued on every save, even when neither value changed.
        enqueueTerminalEnrollment(context)
        message.value = "Сохранено. Запрос подключения отправлен."
    }
}
