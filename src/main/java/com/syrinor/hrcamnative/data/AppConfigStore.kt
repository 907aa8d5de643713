/*
 * Persists the server URL and site id in a preferences DataStore and exposes them as a Flow of
 * AppConfig. Reads and writes use the same two keys, and each setConfig edit makes config emit a
 * new value.
 */
package com.syrinor.hrcamnative.data

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import androidx.datastore.preferences.preferencesDataStore

/**
 * Backend endpoint configuration (server URL + site id), kept in its own
 * DataStore. Missing values read as an empty URL and site id 0.
 */
class AppConfigStore(private val context: Context) {
    private val keyServerUrl = stringPreferencesKey("server_url")
    private val keySiteId = intPreferencesKey("site_id")

    val config: Flow<AppConfig> =
        context.dataStore.data.map { prefs ->
            AppConfig(
                serverUrl = prefs[keyServerUrl].orEmpty(),
                siteId = prefs[keySiteId] ?: 0,
            )
        }

    suspend fun setConfig(
        serverUrl: String,
        siteId: Int,
    ) {
        // Both keys change in one edit, so collectors never see a new URL paired with an old site
        // id; a URL given as " host/api// " is stored as "host/api".
        context.dataStore.edit { prefs ->
            prefs[keyServerUrl] = serverUrl.trim().trimEnd('/')
            prefs[keySiteId] = siteId
        }
    }

}

/**
 * The delegate gives one DataStore per process for this file name, and every AppConfigStore shares
 * it.
 */
internal val Context.dataStore by preferencesDataStore(name = "hrcam_config")
