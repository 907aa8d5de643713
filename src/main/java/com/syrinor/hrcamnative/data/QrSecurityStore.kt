/*
 * Keeps QR public keys and a trusted time anchor in a preferences DataStore, each stored as a JSON
 * string. The snapshot flow re-decodes both values on every store change, turning the stored
 * base64url key text back into raw bytes. The update methods write the encoded forms back to the
 * store.
 */
package com.syrinor.hrcamnative.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.syrinor.hrcamnative.qr.TrustedTimeAnchor
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.qrSecurityDataStore by preferencesDataStore(name = "hrcam_qr_security")

class QrSecurityStore(private val context: Context) {
    private val gson = Gson()
    private val keysKey = stringPreferencesKey("keys")
    private val anchorKey = stringPreferencesKey("anchor")

    // When no keys are stored, the map is empty; if the stored list repeats a key id, associate
    // keeps the last entry.
    val snapshot: Flow<QrSecuritySnapshot> = context.qrSecurityDataStore.data.map { prefs ->
        val keys = prefs[keysKey]?.let { gson.fromJson<List<KeyEntry>>(it, object : TypeToken<List<KeyEntry>>() {}.type) }
            .orEmpty()
            .associate { it.keyId to Base64.getUrlDecoder().decode(it.publicKeyBase64Url) }
        // If no anchor is stored, the snapshot's anchor is null.
        QrSecuritySnapshot(keys, prefs[anchorKey]?.let { gson.fromJson(it, TrustedTimeAnchor::class.java) })
    }

    suspend fun first(): QrSecuritySnapshot = snapshot.first()

    suspend fun updateKeys(keys: Map<String, ByteArray>) {
        // Every entry needs a non-blank key id and a 32-byte public key.
        require(keys.isNotEmpty() && keys.all { it.key.isNotBlank() && it.value.size == 32 })
        // This replaces the whole stored key list rather than merging with it. Each 32-byte key
        // becomes 43 characters of unpadded base64url.
        context.qrSecurityDataStore.edit { it[keysKey] = gson.toJson(keys.map { entry ->
            KeyEntry(entry.key, Base64.getUrlEncoder().withoutPadding().encodeToString(entry.value))
        }) }
    }

    suspend fun updateAnchor(anchor: TrustedTimeAnchor) {
        context.qrSecurityDataStore.edit { it[anchorKey] = gson.toJson(anchor) }
    }
}
