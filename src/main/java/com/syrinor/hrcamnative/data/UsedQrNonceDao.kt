/*
 * Room queries for the table of claimed QR nonce hashes. An insert that hits an existing primary
 * key is ignored and returns -1. Both deletes return the number of rows removed.
 */
package com.syrinor.hrcamnative.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UsedQrNonceDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: UsedQrNonceEntity): Long

    /**
     * The comparison is strict, so a row whose expiry equals nowMs is kept.
     */
    @Query("DELETE FROM used_qr_nonces WHERE expires_at_ms < :nowMs")
    suspend fun deleteExpired(nowMs: Long): Int

    @Query("DELETE FROM used_qr_nonces WHERE nonce_hash = :nonceHash")
    suspend fun delete(nonceHash: String): Int
}
