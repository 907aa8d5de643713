/*
 * Persists a single kiosk on/off flag in a preferences DataStore, and exposes it as a flow plus a
 * suspending setter that overwrites it.
 */
package com.syrinor.hrcamnative.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.kioskStore by preferencesDataStore(name = "hrcam_kiosk")

class KioskStore(private val context: Context) {
    private val key = booleanPreferencesKey("kiosk_enabled")
    // A missing key reads as false, so kiosk mode starts off until set is first called.
    val enabled: Flow<Boolean> = context.kioskStore.data.map { it[key] ?: false }
    suspend fun set(enabled: Boolean) { context.kioskStore.edit { it[key] = enabled } }
}
