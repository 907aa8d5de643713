/*
 * Runs the settings sync: it reads the config once, syncs employees and QR security on the IO
 * dispatcher, prepares face-api, queues immediate event and employee syncs, and writes the counts
 * or the error into message. Both flags are raised before the work starts and are reset in
 * finally, even on failure.
 */
package com.syrinor.hrcamnative.ui.admin

import android.content.Context

import androidx.compose.runtime.MutableState

import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.sync.ImmediateSync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Синхронизация сотрудников и подготовка face-api с выводом результата в сообщение настроек.
 */
internal class SettingsSyncAction(
    private val configStore: AppConfigStore,
    private val faceApiRunner: AdminFaceApiPreparationRunner,
    private val context: Context,
    private val message: MutableState<String>,
    private val syncRunning: MutableState<Boolean>,
    private val faceApiPreparing: MutableState<Boolean>,
) {
    suspend fun runSync() {
        val config = configStore.config.first()
        // Returns before any flag changes when the URL is blank or siteId is zero or negative; for
        // example, siteId 0 only sets the prompt.
        if (config.serverUrl.isBlank() || config.siteId <= 0) {
            message.value = "Заполните URL и siteId"
            return
        }

        syncRunning.value = true
        faceApiPreparing.value = true
        message.value = "Синхронизация сотрудников..."

        try {
            // Employee sync finishes first, and face-api preparation then receives message through
            // faceResultCallback.
            val employeeResult = withContext(Dispatchers.IO) {
                employeeSyncAndQrSecurity(context, config)
            }
            val faceResult = faceApiRunner.prepare(
                config.siteId,
                config.serverUrl,
                faceResultCallback(message),
            )
            ImmediateSync.enqueueEventSyncNow(context)
            ImmediateSync.enqueueEmployeeSyncNow(context)
            message.value =
                "СКУД готов: обновлено ${employeeResult.updated}, удалено ${employeeResult.removed}, " +
                    "face-api ${faceResult.prepared}, ошибок ${faceResult.failed}"
        } catch (e: Exception) {
            // Any Exception from either step skips the queued syncs and shows only the exception's
            // class name.
            message.value = "Ошибка синхронизации: ${e.javaClass.simpleName}"
        } finally {
            syncRunning.value = false
            faceApiPreparing.value = false
        }
    }
}
