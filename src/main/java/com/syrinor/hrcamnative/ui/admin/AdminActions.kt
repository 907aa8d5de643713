package com.syrinor.hrcamnative.ui.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore
import com.syrinor.hrcamnative.sync.TerminalEnrollmentCheckResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** «Сохранить»: stores the fields and queues terminal enrollment. */
fun onSaveSettings(
    scope: CoroutineScope,
    configStore: AppConfigStore,
    terminalEnrollmentStore: TerminalEnrollmentStore,
    context: Context,
    siteIdText: MutableState<String>,
    serverUrl: MutableState<String>,
    message: MutableState<String>,
) {
    scope.launch {
        SaveSettings(configStore, terminalEnrollmentStore, context, siteIdText, serverUrl, message)(this)
    }
}

/** Connect, check or retry: one enrollment request against the stored server and site. */
fun onCheckEnrollment(
    scope: CoroutineScope,
    configStore: AppConfigStore,
    context: Context,
    configState: State<AppConfig>,
    message: MutableState<String>,
    terminalEnrollmentStore: TerminalEnrollmentStore,
) {
    scope.launch {
        val enrollment = mutableStateOf(terminalEnrollmentStore.read())
        settingsTabEnrollmentCheck(configStore, context, enrollment, message, terminalEnrollmentStore)
    }
}

/** Face-api preparation of the configured site's employees, with its progress in [status]. */
internal fun onPrepareFaceApi(
    scope: CoroutineScope,
    configStore: AppConfigStore,
    runner: AdminFaceApiPreparationRunner,
    context: Context,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    message: MutableState<String>,
) {
    scope.launch {
        val config = configStore.config.first()
        if (!config.configured) {
            message.value = "Заполните URL и siteId"
            return@launch
        }
        busy.value = true
        try {
            val result = runner.prepare(config.siteId, config.serverUrl, faceResultCallback(status))
            message.value = "face-api ${result.prepared}, ошибок ${result.failed}"
        } catch (e: Exception) {
            message.value = "Ошибка face-api: ${e.javaClass.simpleName}"
        } finally {
            busy.value = false
        }
    }
}

/** Progress lines of face-api preparation, written into [message]. */
internal fun faceResultCallback(message: MutableState<String>): suspend (String) -> Unit =
    { progress -> settingsTabFaceResult(progress, message) }

/**
 * Registers the terminal (again, with [forceRegistration]) or asks the server for its signed
 * status, and stores what the server answers.
 */
internal suspend fun TerminalEnrollmentStore.syncStatus(
    context: Context,
    config: AppConfig,
    forceRegistration: Boolean,
): TerminalEnrollmentCheckResult = coroutineScope {
    CheckEnrollmentStatus(this@syncStatus, context, config, forceRegistration)(this)
}
