package com.syrinor.hrcamnative.sync

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import androidx.datastore.preferences.preferencesDataStore

/**
 * Stores the last sync timestamp per site in DataStore.
 * A site that has never been synced reads as an empty string.
 */
class SyncStateStore(private val context: Context) {
    private val epoch = ""
    private fun key(siteId: Int) = stringPreferencesKey("last_sync_$siteId")

    /** Returns the stored last sync value for the site, or the empty default. */
    suspend fun lastSync(siteId: Int): String =
        context.syncStore.data.map { it[key(siteId)] ?: epoch }.first()

    suspend fun setLastSync(siteId: Int, value: String) {
        context.syncStore.edit { it[key(siteId)] = value }
    }
}

internal val Context.syncStore by preferencesDataStore(name = "hrcam_sync_state")
