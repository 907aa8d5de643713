/*
 * Records one-time QR nonces so each can be claimed once. claim and release hash the nonce first,
 * so stored keys are 64-character lowercase hex. claim prunes expired rows and then inserts.
 */
package com.syrinor.hrcamnative.data

import androidx.room.withTransaction
import java.security.MessageDigest

class UsedQrNonceRepository(
    private val dao: UsedQrNonceDao,
    private val database: AppDatabase? = null,
    private val nowMs: () -> Long = System::currentTimeMillis
) {
    suspend fun claim(nonceHash: String, expiresAtMs: Long): Boolean {
        val hash = digest(nonceHash)
        // A suspend lambda lets the same two steps run either inside or outside a transaction.
        val claim = suspend {
            dao.deleteExpired(nowMs())
            // An insert result of -1 means the nonce was already claimed.
            dao.insert(
                UsedQrNonceEntity(
                    nonceHash = hash,
                    expiresAtMs = expiresAtMs
                )
            ) != -1L
        }
        // With a database, pruning and insert share one Room transaction. Without one, they simply
        // run in sequence.
        return database?.withTransaction { claim() } ?: claim()
    }

    suspend fun release(nonceHash: String) {
        dao.delete(digest(nonceHash))
    }

    /**
     * Takes its cutoff from the caller rather than the injected clock.
     */
    suspend fun purgeExpired(nowMs: Long): Int = dao.deleteExpired(nowMs)

    private fun digest(value: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }
    }
}
