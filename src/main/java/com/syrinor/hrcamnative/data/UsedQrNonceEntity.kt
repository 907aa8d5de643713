/*
 * Room row for one claimed QR nonce, keyed by its hash so each nonce is stored at most once. The
 * expiry index supports the expiry cleanup deletes.
 */
package com.syrinor.hrcamnative.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "used_qr_nonces",
    indices = [Index(value = ["expires_at_ms"], name = "index_used_qr_nonces_expiresAtMs")],
)
data class UsedQrNonceEntity(
    @PrimaryKey
    @ColumnInfo(name = "nonce_hash")
    val nonceHash: String,

    @ColumnInfo(name = "expires_at_ms")
    val expiresAtMs: Long
)
