/*
 * Fetches the server's QR public key list, checks every entry, then stores the decoded keys and a
 * trusted-time anchor that pairs server time with the device's elapsed-realtime clock and boot
 * count. All checks run before either store write, so any failed require throws and leaves the
 * stored keys and anchor unchanged. Keys are stored before the anchor.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context
import com.syrinor.hrcamnative.data.QrSecurityStore
import com.syrinor.hrcamnative.qr.AndroidTrustedTimeProvider
import com.syrinor.hrcamnative.qr.TrustedTimeAnchor
import com.syrinor.hrcamnative.qr.TrustedTimeProvider
import java.time.Instant
import java.util.Base64

class QrSecuritySyncService(
    private val api: HrCamApi,
    private val store: QrSecurityStore,
    private val time: TrustedTimeProvider,
) {
    constructor(context: Context, api: HrCamApi = ApiClient.create()) : this(
        api,
        QrSecurityStore(context),
        AndroidTrustedTimeProvider(context),
    )

    suspend fun sync(server: String): QrSecuritySyncResult {
        val dto = api.getQrPublicKeys(SyncUrls.qrKeys(server))
        val serverEpochMs = parseQrServerEpochMs(dto.serverTime)
        // Because associate keeps only the last entry for a repeated keyId, duplicates shrink the
        // map, and the size check below rejects them.
        val keys = dto.keys.associate { key ->
            require(key.algorithm == "Ed25519")
            val raw = Base64.getUrlDecoder().decode(key.publicKey)
            require(raw.size == 32 && key.keyId.isNotBlank())
            // Only the canonical unpadded base64url form of the key is accepted
            require(Base64.getUrlEncoder().withoutPadding().encodeToString(raw) == key.publicKey)
            key.keyId to raw
        }
        require(keys.isNotEmpty() && keys.size == dto.keys.size)
        // These readings are taken after the response arrives and pair with its server time in the
        // anchor.
        val elapsed = time.elapsedRealtimeMs()
        val boot = time.bootCount()
        store.updateKeys(keys)
        store.updateAnchor(TrustedTimeAnchor(serverEpochMs, elapsed, boot))
        return QrSecuritySyncResult(keys, serverEpochMs, elapsed, boot)
    }
}

/**
 * Rewrites a trailing +00:00 offset to Z before Instant.parse; other strings are parsed as given.
 */
fun parseQrServerEpochMs(value: String): Long =
    Instant.parse(value.let { if (it.endsWith("+00:00")) it.removeSuffix("+00:00") + "Z" else it })
        .toEpochMilli()
