/*
 * Reads and writes employee rows for a site through the DAO, and turns enrolled rows into id and
 * vector pairs for face matching. The read and observe paths drop rows whose vector is null or
 * fails its policy check. The save and failure paths check their arguments first, then write
 * through the DAO and require that exactly one row changed. SCHEMA_VERSION ties saved descriptors
 * to the ones observeFaceApiEnrolled queries.
 */
package com.syrinor.hrcamnative.data

import com.syrinor.hrcamnative.faceapi.FaceApiDescriptorPolicy
import com.syrinor.hrcamnative.sync.EmbeddingPolicy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class EmployeeRepository(private val dao: EmployeeDao) {
    suspend fun getById(id: String): EmployeeEntity? = dao.getById(id)
    suspend fun getByIdAtSite(id: String, siteId: Int): EmployeeEntity? =
        dao.getByIdAtSite(id, siteId)
    suspend fun upsert(employee: EmployeeEntity) = dao.upsert(employee)
    suspend fun getBySite(siteId: Int): List<EmployeeEntity> = dao.getBySite(siteId)
    fun observeBySite(siteId: Int) = dao.observeBySite(siteId)
    suspend fun deleteById(id: String) = dao.deleteById(id)
    /**
     * Rows with a null embedding, or one EmbeddingPolicy rejects, are dropped, so the list can be
     * shorter than what the DAO returns.
     */
    suspend fun enrolledFaces(siteId: Int): List<Pair<String, FloatArray>> =
        dao.getEnrolled(siteId, 3).mapNotNull { employee ->
            val embedding = employee.embedding?.takeIf(EmbeddingPolicy::isValidEmbedding)
            embedding?.let { employee.id to it }
        }
    /**
     * The same filter runs on each DAO emission, so a fresh filtered list follows every change the
     * DAO flow reports.
     */
    fun observeEnrolledFaces(siteId: Int): Flow<List<Pair<String, FloatArray>>> =
        dao.observeEnrolled(siteId, 3)
            .map { employees ->
                employees.mapNotNull { employee ->
                    val embedding = employee.embedding?.takeIf(EmbeddingPolicy::isValidEmbedding)
                    embedding?.let { employee.id to it }
                }
            }
    /**
     * SCHEMA_VERSION is passed to the DAO query, and each descriptor must also pass
     * FaceApiDescriptorPolicy.
     */
    fun observeFaceApiEnrolled(siteId: Int): Flow<List<Pair<String, FloatArray>>> =
        dao.observeFaceApiEnrolled(siteId, SCHEMA_VERSION)
            .map { employees ->
                employees.mapNotNull { employee ->
                    val descriptor = employee.faceApiDescriptor
                        ?.takeIf(FaceApiDescriptorPolicy::isValid)
                    descriptor?.let { employee.id to it }
                }
            }
    suspend fun saveFaceApiDescriptor(
        id: String,
        descriptor: FloatArray,
        sourceVersion: Int,
    ) {
        // A failed require throws IllegalArgumentException before anything is written.
        require(id.isNotBlank()) { "Employee id must not be blank" }
        require(sourceVersion >= 0) { "Source photo version must not be negative" }
        require(FaceApiDescriptorPolicy.isValid(descriptor)) {
            "face-api descriptor must contain 128 finite values"
        }

        val updated = dao.saveFaceApiDescriptor(
            id = id,
            descriptor = requireNotNull(Converters().fromFloatArray(descriptor)),
            sourceVersion = sourceVersion,
            policyVersion = SCHEMA_VERSION,
        )

        // An unknown id updates 0 rows, and check then throws IllegalStateException.
        check(updated == 1) { "Employee $id was not found" }
    }
    suspend fun markFaceApiDescriptorFailure(
        id: String,
        nowMs: Long,
        reason: String,
    ) {
        require(id.isNotBlank()) { "Employee id must not be blank" }
        require(nowMs >= 0L) { "Failure timestamp must not be negative" }
        require(reason.isNotBlank()) { "Failure reason must not be blank" }
        // This write has no version argument, unlike saveFaceApiDescriptor.
        val updated = dao.markFaceApiDescriptorFailure(id, nowMs, reason)

        check(updated == 1) { "Employee $id was not found" }
    }
    suspend fun count(siteId: Int): Int = dao.countBySite(siteId)

    private companion object {
        // Written as policyVersion on save and used as the filter when observing descriptors.
        const val SCHEMA_VERSION = 1
    }
}
