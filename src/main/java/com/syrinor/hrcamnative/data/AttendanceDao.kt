package com.syrinor.hrcamnative.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface AttendanceDao {
    /**
     * Uses Room's default abort strategy, so a row that conflicts with an existing key fails the
     * insert.
     */
    @Insert
    suspend fun insert(log: AttendanceLogEntity)

    // syncStatus is a String column, so its literals are quoted in SQL.
    @Query("SELECT * FROM attendance_logs WHERE syncStatus = 'UNSYNCED'")
    suspend fun unsynced(): List<AttendanceLogEntity>

    /**
     * Does nothing if no row has this id.
     */
    @Query("UPDATE attendance_logs SET syncStatus = 'SYNCED', syncedAtMs = :ackMs WHERE id = :id")
    suspend fun markSynced(
        id: String,
        ackMs: Long,
    )

    // Newest first, any sync state.
    @Query("SELECT * FROM attendance_logs ORDER BY timestampMs DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<AttendanceLogEntity>

    // The most recent log (any sync state) for one employee at one site.
    @Query(
        "SELECT * FROM attendance_logs WHERE employeeId = :employeeId AND siteId = :siteId " +
            "ORDER BY timestampMs DESC LIMIT 1",
    )
    suspend fun lastForEmployeeAtSite(
        employeeId: String,
        siteId: Int,
    ): AttendanceLogEntity?

    // Photo paths of synced logs older than the cutoff.
    @Query(
        "SELECT photoPath FROM attendance_logs WHERE syncStatus = 'SYNCED' AND timestampMs < :cutoffMs " +
            "AND photoPath IS NOT NULL",
    )
    /**
     * Read the paths with the same cutoff before calling deleteOldSynced. Once the rows are gone,
     * their paths can no longer be found. Unsynced logs are never returned here or deleted.
     */
    suspend fun photoPathsOlderThan(cutoffMs: Long): List<String>

    // Deletes synced logs older than the cutoff; returns the number of rows removed.
    @Query("DELETE FROM attendance_logs WHERE syncStatus = 'SYNCED' AND timestampMs < :cutoffMs")
    suspend fun deleteOldSynced(cutoffMs: Long): Int
}
