/*
 * Stores the chosen success and denied sounds and their volumes in a Preferences DataStore, and
 * exposes them as a flow of SoundSettings. Each setter runs its own edit transaction, and
 * collectors of the flow then see the new values. Passing null to a URI setter removes that key,
 * so the flow reports null for it.
 */
package com.syrinor.hrcamnative.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate creates one DataStore for this file name per Context class, and every
 * SoundSettingsStore instance shares it.
 */
private val Context.soundStore by preferencesDataStore(name = "hrcam_sounds")

class SoundSettingsStore(private val context: Context) {

    private val keySuccess = stringPreferencesKey("success_uri")
    private val keyDenied = stringPreferencesKey("denied_uri")
    private val keySuccessVol = floatPreferencesKey("success_vol")
    private val keyDeniedVol = floatPreferencesKey("denied_vol")

    // A volume that has never been saved reads as 1f, which is full volume.
    val settings: Flow<SoundSettings> = context.soundStore.data.map { prefs ->
        SoundSettings(
            successSoundUri = prefs[keySuccess],
            deniedSoundUri = prefs[keyDenied],
            successVolume = prefs[keySuccessVol] ?: 1f,
            deniedVolume = prefs[keyDeniedVol] ?: 1f,
        )
    }

    suspend fun setSuccess(uri: String?) {
        context.soundStore.edit {
            if (uri == null) it.remove(keySuccess) else it[keySuccess] = uri
        }
    }

    suspend fun setDenied(uri: String?) {
        context.soundStore.edit {
            if (uri == null) it.remove(keyDenied) else it[keyDenied] = uri
        }
    }

    suspend fun setSuccessVolume(v: Float) {
        // The value is clamped before it is saved, so 1.5 is stored as 1.0 and -0.2 as 0.0.
        context.soundStore.edit { it[keySuccessVol] = v.coerceIn(0f, 1f) }
    }

    suspend fun setDeniedVolume(v: Float) {
        context.soundStore.edit { it[keyDeniedVol] = v.coerceIn(0f, 1f) }
    }
}
