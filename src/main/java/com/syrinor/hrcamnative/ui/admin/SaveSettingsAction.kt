/*
 * Holds the save inputs and forwards them to onSaveSettings when invoked, giving the settings form
 * a no-argument callback; site id and URL are passed as state holders rather than strings, so
 * edits made after the action is built still reach the call.
 */
package com.syrinor.hrcamnative.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore
import kotlinx.coroutines.CoroutineScope

class SaveSettingsAction(
    val scope: CoroutineScope,
    val configStore: AppConfigStore,
    val terminalEnrollmentStore: TerminalEnrollmentStore,
    val context: Context,
    val siteIdText: MutableState<String>,
    val serverUrl: MutableState<String>,
    val message: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        onSaveSettings(scope, configStore, terminalEnrollmentStore, context, siteIdText, serverUrl, message)
    }
}
