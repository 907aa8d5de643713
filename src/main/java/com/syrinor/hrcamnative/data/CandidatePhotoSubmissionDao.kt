/*
 * Queues candidate photo submissions in Room, where replaceLocal keeps one row per employee, and
 * moves rows from PENDING to UPLOADED or PERMANENT_FAILURE. getPending returns work oldest first,
 * while observePending streams the rows still needing attention.
 */
package com.syrinor.hrcamnative.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface CandidatePhotoSubmissionDao {
    @Query(
        """
        SELECT * FROM candidate_photo_submissions
        WHERE state = 'PENDING'
        ORDER BY capturedAtMs ASC
        """,
    )
    /**
     * Rows come back in capture order, oldest first.
     */
    suspend fun getPending(): List<CandidatePhotoSubmissionEntity>

    @Query("SELECT * FROM candidate_photo_submissions WHERE employeeId = :employeeId LIMIT 1")
    suspend fun getByEmployeeId(employeeId: String): CandidatePhotoSubmissionEntity?

    @Query(
        """
        SELECT * FROM candidate_photo_submissions
        WHERE state IN ('PENDING', 'PERMANENT_FAILURE')
        ORDER BY capturedAtMs DESC
        """,
    )
    /**
     * Permanent failures stay in this list, so they remain visible after retries stop. The most
     * recently captured rows come first.
     */
    fun observePending(): Flow<List<CandidatePhotoSubmissionEntity>>

    /**
     * REPLACE makes a conflicting row overwrite the stored one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: CandidatePhotoSubmissionEntity)

    @Query("DELETE FROM candidate_photo_submissions WHERE submissionId = :submissionId")
    suspend fun deleteById(submissionId: String)

    /** Replaces any submission for the same employee and returns the old photo path, if any. */
    @Transaction
    suspend fun replaceLocal(entity: CandidatePhotoSubmissionEntity): String? {
        // The lookup, delete and insert share one transaction, so no reader sees the employee with
        // zero or two rows.
        val existing = getByEmployeeId(entity.employeeId)
        if (existing != null) {
            deleteById(existing.submissionId)
        }
        insert(entity)
        // Only the old path is returned; the photo file itself is left for the caller.
        return existing?.localPhotoPath
    }

    @Query(
        """
        UPDATE candidate_photo_submissions
        SET state = 'UPLOADED', failureCode = NULL
        WHERE submissionId = :submissionId
        """,
    )
    /**
     * Clearing failureCode stops an uploaded row from keeping an old error code.
     */
    suspend fun markUploaded(submissionId: String)

    @Query(
        """
        UPDATE candidate_photo_submissions
        SET state = 'PERMANENT_FAILURE', failureCode = :code
        WHERE submissionId = :submissionId
        """,
    )
    suspend fun markPermanentFailure(submissionId: String, code: String?)
}
