/*
 * Room data access for employee rows: site-scoped reads come either as one-off suspend queries or
 * as Flows that emit again when the table changes, alongside upsert, delete and face-descriptor
 * bookkeeping. The enrolled queries return only rows that have a local photo and a stored vector
 * whose policy version equals the caller's value, so raising that value drops rows with older
 * vectors from these results. A descriptor save and a descriptor failure update the same fields
 * from opposite sides: a save clears the failure time, count and reason that
 * markFaceApiDescriptorFailure sets and increments.
 */
package com.syrinor.hrcamnative.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EmployeeDao {
    /**
     * With REPLACE, a row with the same id is deleted and this entity is inserted in its place, so
     * every column takes the value carried by the given entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(employee: EmployeeEntity)

    @Query("SELECT * FROM employees WHERE siteId = :siteId ORDER BY name")
    fun observeBySite(siteId: Int): Flow<List<EmployeeEntity>>

    @Query("SELECT * FROM employees ORDER BY name")
    suspend fun getAll(): List<EmployeeEntity>

    @Query("SELECT * FROM employees WHERE siteId = :siteId ORDER BY name")
    suspend fun getBySite(siteId: Int): List<EmployeeEntity>

    @Query("SELECT COUNT(*) FROM employees WHERE siteId = :siteId")
    suspend fun countBySite(siteId: Int): Int

    @Query("SELECT * FROM employees WHERE siteId = :siteId AND localPhotoPath IS NOT NULL AND embedding IS NOT NULL AND embeddingPolicyVersion = :policyVersion")
    fun observeEnrolled(siteId: Int, policyVersion: Int): Flow<List<EmployeeEntity>>

    @Query("SELECT * FROM employees WHERE siteId = :siteId AND localPhotoPath IS NOT NULL AND embedding IS NOT NULL AND embeddingPolicyVersion = :policyVersion")
    suspend fun getEnrolled(siteId: Int, policyVersion: Int): List<EmployeeEntity>

    @Query("SELECT * FROM employees WHERE siteId = :siteId AND localPhotoPath IS NOT NULL AND faceApiDescriptor IS NOT NULL AND faceApiDescriptorPolicyVersion = :policyVersion")
    fun observeFaceApiEnrolled(siteId: Int, policyVersion: Int): Flow<List<EmployeeEntity>>

    @Query("SELECT * FROM employees WHERE id = :id AND siteId = :siteId LIMIT 1")
    suspend fun getByIdAtSite(id: String, siteId: Int): EmployeeEntity?

    @Query("SELECT * FROM employees WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): EmployeeEntity?

    @Query("DELETE FROM employees WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Returns the number of rows updated, 0 when no employee has this id; the failure count and
     * reason reset along with the new descriptor.
     */
    @Query("UPDATE employees SET faceApiDescriptor = :descriptor, faceApiDescriptorSourceVersion = :sourceVersion, faceApiDescriptorPolicyVersion = :policyVersion, faceApiDescriptorFailedAt = NULL, faceApiDescriptorFailureCount = 0, faceApiDescriptorFailureReason = NULL WHERE id = :id")
    suspend fun saveFaceApiDescriptor(id: String, descriptor: ByteArray, sourceVersion: Int, policyVersion: Int): Int

    /**
     * The failure count grows by one per call, so 2 becomes 3, while the descriptor itself is left
     * unchanged; returns 0 for an unknown id.
     */
    @Query("UPDATE employees SET faceApiDescriptorFailedAt = :nowMs, faceApiDescriptorFailureCount = faceApiDescriptorFailureCount + 1, faceApiDescriptorFailureReason = :reason WHERE id = :id")
    suspend fun markFaceApiDescriptorFailure(id: String, nowMs: Long, reason: String): Int
}
