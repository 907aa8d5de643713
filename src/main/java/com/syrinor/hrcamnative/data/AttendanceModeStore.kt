/*
 * Saves the chosen attendance mode as its enum name in a preferences DataStore and exposes it as a
 * Flow, decoded back to the enum.
 */
package com.syrinor.hrcamnative.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate yields one DataStore for this file name, shared by every
 * AttendanceModeStore instance.
 */
private val Context.attendanceModeDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "hrcam_attendance_mode"
)

/**
 * Persists the currently selected attendance mode across app restarts.
 */
class AttendanceModeStore(private val context: Context) {
    private val modeKey: Preferences.Key<String> = stringPreferencesKey("attendance_mode")

    val mode: Flow<AttendanceMode> = context.attendanceModeDataStore.data.map { prefs ->
        decode(prefs[modeKey])
    }

    suspend fun setMode(mode: AttendanceMode) {
        context.attendanceModeDataStore.edit { it[modeKey] = mode.name }
    }

    companion object {
        /**
         * Any value other than "QR", including a missing key, decodes to FACE, so a fresh install
         * reads FACE.
         */
        internal fun decode(value: String?): AttendanceMode = when (value) {
            "QR" -> AttendanceMode.QR
            else -> AttendanceMode.FACE
        }
    }
}
