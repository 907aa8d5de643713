/*
 * Persists a single terminal enrollment record in a Preferences DataStore and exposes it as a Flow
 * of snapshots. The writers save, clearForSite and markError each change the record in one atomic
 * edit, and each of them also sets the site id. read takes the current value from that same Flow.
 * Status is stored as the enum name, so it is decoded with valueOf rather than fromServer.
 */
package com.syrinor.hrcamnative.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import androidx.datastore.preferences.preferencesDataStore

class TerminalEnrollmentStore(private val context: Context) {
    private val siteIdKey = intPreferencesKey("site_id")
    private val connectionIdKey = stringPreferencesKey("connection_id")
    private val statusKey = stringPreferencesKey("status")
    private val lastErrorKey = stringPreferencesKey("last_error")

    /**
     * Each DataStore emission rebuilds a snapshot; absent keys give site 0, an empty connection id
     * and a null lastError.
     */
    val enrollment: Flow<TerminalEnrollmentSnapshot> = context.terminalEnrollmentDataStore.data.map { preferences ->
        TerminalEnrollmentSnapshot(
            siteId = preferences[siteIdKey] ?: 0,
            connectionId = preferences[connectionIdKey].orEmpty(),
            // Missing or unknown stored status falls back to UNREGISTERED.
            status = preferences[statusKey]
                ?.let { value ->
                    runCatching { TerminalEnrollmentStatus.valueOf(value) }
                        .getOrDefault(TerminalEnrollmentStatus.UNREGISTERED)
                }
                ?: TerminalEnrollmentStatus.UNREGISTERED,
            lastError = preferences[lastErrorKey]
        )
    }

    /**
     * Suspends until the first emission, which is the state currently stored.
     */
    suspend fun read(): TerminalEnrollmentSnapshot = enrollment.first()

    suspend fun save(siteId: Int, connectionId: String, status: TerminalEnrollmentStatus) {
        context.terminalEnrollmentDataStore.edit { preferences ->
            preferences[siteIdKey] = siteId
            preferences[connectionIdKey] = connectionId
            preferences[statusKey] = status.name
            // Removing lastError keeps a successful save from still showing an older failure.
            preferences.remove(lastErrorKey)
        }
    }

    suspend fun clearForSite(siteId: Int) {
        context.terminalEnrollmentDataStore.edit { preferences ->
            preferences[siteIdKey] = siteId
            preferences.remove(connectionIdKey)
            preferences[statusKey] = TerminalEnrollmentStatus.UNREGISTERED.name
            preferences.remove(lastErrorKey)
        }
    }

    /**
     * Leaves connectionId untouched, so the last known id survives an error; the message is cut to
     * 160 characters, so a 200-character message keeps only its first 160.
     */
    suspend fun markError(siteId: Int, message: String) {
        context.terminalEnrollmentDataStore.edit { preferences ->
            preferences[siteIdKey] = siteId
            preferences[statusKey] = TerminalEnrollmentStatus.ERROR.name
            preferences[lastErrorKey] = message.take(160)
        }
    }
}

/**
 * The delegate holds a single DataStore for this file name, which every TerminalEnrollmentStore
 * instance reads and writes.
 */
internal val Context.terminalEnrollmentDataStore by preferencesDataStore(name = "hrcam_terminal_enrollment")
