/*
 * Checks terminal enrollment from the settings tab: it reads the current config once, decides from
 * the shown enrollment status whether to force re-registration, posts a progress message, runs the
 * status sync on the IO dispatcher, and on approval queues candidate photo uploads before showing
 * the sync's own message.
 */
package com.syrinor.hrcamnative.ui.admin

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.TerminalEnrollmentSnapshot
import com.syrinor.hrcamnative.data.TerminalEnrollmentStatus
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore
import com.syrinor.hrcamnative.sync.enqueueCandidatePhotoUpload

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

internal suspend fun settingsTabEnrollmentCheck(
    configStore: AppConfigStore,
    context: Context,
    terminalEnrollment: State<TerminalEnrollmentSnapshot>,
    message: MutableState<String>,
    terminalEnrollmentStore: TerminalEnrollmentStore,
) {
    // first() takes one snapshot of the config flow, so config changes made during the check don't
    // affect it.
    val config = configStore.config.first()
    // A rejected or revoked terminal re-sends its registration request.
    val aggressiveRetry = setOf(
        TerminalEnrollmentStatus.REJECTED,
        TerminalEnrollmentStatus.REVOKED,
    ).contains(terminalEnrollment.value.status)
    message.value = if (aggressiveRetry) {
        "Повторно отправляем запрос в CRM..."
    } else {
        "Проверяем подключение терминала..."
    }
    val status = withContext(Dispatchers.IO) {
        terminalEnrollmentStore.syncStatus(
            context = context,
            config = config,
            forceRegistration = aggressiveRetry,
        )
    }
    // Only an approved status queues uploads; every other status just updates the message.
    if (status.status == TerminalEnrollmentStatus.APPROVED) {
        enqueueCandidatePhotoUpload(context)
    }
    message.value = status.message
}
