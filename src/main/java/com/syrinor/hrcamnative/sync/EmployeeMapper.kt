/*
 * Decides how a downloaded employee record merges into the local table: whether the row needs
 * writing, whether its photo changed, and what the merged entity is. A new row or a changed photo
 * clears the cached photo path, embedding and face descriptor state so they can be rebuilt from
 * the new photo; otherwise those fields carry over from the existing row.
 */
package com.syrinor.hrcamnative.sync

import com.syrinor.hrcamnative.data.EmployeeEntity

object EmployeeMapper {
    /**
     * A null server status is compared as 100, the same default toEntity stores, so a missing
     * status alone does not force a rewrite on every sync.
     */
    fun shouldUpdate(dto: EmployeeDto, existing: EmployeeEntity?): Boolean =
        existing == null ||
            existing.name != dto.name ||
            existing.photoVersion != dto.photoVersion ||
            existing.remotePhoto != dto.photo ||
            existing.updatedAt != dto.updatedAt ||
            existing.status != (dto.status ?: 100)

    fun hasPhotoChanged(dto: EmployeeDto, existing: EmployeeEntity?): Boolean =
        existing == null ||
            existing.photoVersion != dto.photoVersion ||
            existing.remotePhoto != dto.photo

    /**
     * Example: existing photoVersion 2 and dto photoVersion 3 makes hasPhotoChanged true, so the
     * path, embedding and descriptor fields become null and policy versions and failure counts
     * become 0; siteId falls back to fallbackSiteId when the record carries none.
     */
    fun toEntity(dto: EmployeeDto, fallbackSiteId: Int, existing: EmployeeEntity?): EmployeeEntity =
        EmployeeEntity(
            id = dto.id.toString(),
            siteId = dto.siteId ?: fallbackSiteId,
            name = dto.name,
            photoVersion = dto.photoVersion,
            updatedAt = dto.updatedAt,
            status = dto.status ?: 100,
            remotePhoto = dto.photo,
            localPhotoPath = if (hasPhotoChanged(dto, existing)) null else existing?.localPhotoPath,
            embedding = if (hasPhotoChanged(dto, existing)) null else existing?.embedding,
            embeddingSourceVersion = if (hasPhotoChanged(dto, existing)) null else existing?.embeddingSourceVersion,
            embeddingPolicyVersion = if (hasPhotoChanged(dto, existing)) 0 else existing?.embeddingPolicyVersion ?: 0,
            embeddingFailedAt = if (hasPhotoChanged(dto, existing)) null else existing?.embeddingFailedAt,
            embeddingFailureCount = if (hasPhotoChanged(dto, existing)) 0 else existing?.embeddingFailureCount ?: 0,
            embeddingFailureReason = if (hasPhotoChanged(dto, existing)) null else existing?.embeddingFailureReason,
            faceApiDescriptor = if (hasPhotoChanged(dto, existing)) null else existing?.faceApiDescriptor,
            faceApiDescriptorSourceVersion = if (hasPhotoChanged(dto, existing)) null else existing?.faceApiDescriptorSourceVersion,
            faceApiDescriptorPolicyVersion = if (hasPhotoChanged(dto, existing)) 0 else existing?.faceApiDescriptorPolicyVersion ?: 0,
            faceApiDescriptorFailedAt = if (hasPhotoChanged(dto, existing)) null else existing?.faceApiDescriptorFailedAt,
            faceApiDescriptorFailureCount = if (hasPhotoChanged(dto, existing)) 0 else existing?.faceApiDescriptorFailureCount ?: 0,
            faceApiDescriptorFailureReason = if (hasPhotoChanged(dto, existing)) null else existing?.faceApiDescriptorFailureReason
        )

    /**
     * New rows are never flagged here; only an existing row with a non-blank remote photo whose
     * stored embedding is not current per EmbeddingPolicy.
     */
    fun shouldRefreshEmbedding(dto: EmployeeDto, existing: EmployeeEntity?): Boolean =
        existing != null &&
            dto.photo.isNotBlank() &&
            !EmbeddingPolicy.isCurrentEmbedding(existing.embedding, existing.embeddingPolicyVersion)
}
