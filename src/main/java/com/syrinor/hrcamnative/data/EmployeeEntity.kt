/*
 * Room entity for an employee at a site, holding the photo reference and two separately versioned
 * face vectors, each with its own failure time, count and reason.
 */
package com.syrinor.hrcamnative.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "employees")
data class EmployeeEntity(
    @PrimaryKey val id: String,
    val siteId: Int,
    val name: String,
    val photoVersion: Int = 0,
    val updatedAt: String? = null,
    val status: Int = 100,
    val remotePhoto: String? = null,
    val localPhotoPath: String? = null,
    val embedding: FloatArray? = null,
    val embeddingSourceVersion: Int? = null,
    val embeddingPolicyVersion: Int = 0,
    val embeddingFailedAt: Long? = null,
    val embeddingFailureCount: Int = 0,
    val embeddingFailureReason: String? = null,
    val faceApiDescriptor: FloatArray? = null,
    val faceApiDescriptorSourceVersion: Int? = null,
    val faceApiDescriptorPolicyVersion: Int = 0,
    val faceApiDescriptorFailedAt: Long? = null,
    val faceApiDescriptorFailureCount: Int = 0,
    val faceApiDescriptorFailureReason: String? = null
) {
    // Identity is the employee id only.
    override fun equals(other: Any?): Boolean = other is EmployeeEntity && other.id == id

    /**
     * The hash uses only id so that it agrees with equals, which keeps FloatArray fields, compared
     * by reference in generated data-class equality, out of set and map lookups.
     */
    override fun hashCode(): Int = id.hashCode()
}
