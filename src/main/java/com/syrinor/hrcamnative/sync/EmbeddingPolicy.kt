/*
 * Decides whether a face embedding is current and, when it is not, which source should produce a
 * new one during sync or rebuild.
 */
package com.syrinor.hrcamnative.sync

import com.syrinor.hrcamnative.ml.FaceEmbedding

internal object EmbeddingPolicy {
    const val CURRENT_VERSION: Int = 3
    const val EXPECTED_DIMENSION: Int = 192

    fun isValidEmbedding(embedding: FloatArray?): Boolean = FaceEmbedding.isValid(embedding)

    /**
     * True only when the version equals CURRENT_VERSION (3) and FaceEmbedding.isValid accepts the
     * array; either check failing gives false.
     */
    fun isCurrentEmbedding(embedding: FloatArray?, policyVersion: Int): Boolean {
        return policyVersion == CURRENT_VERSION && isValidEmbedding(embedding)
    }

    fun producerForSync(
        hasEmbedding: Boolean,
        policyVersion: Int,
        remotePhoto: String?,
    ): EmbeddingProducer {
        // A current embedding needs no producer; with hasEmbedding true but version 2 and a
        // non-blank remotePhoto, the result is REMOTE.
        if (hasEmbedding && policyVersion == CURRENT_VERSION) return EmbeddingProducer.NONE
        // A null or blank photo falls through to NONE.
        if (!remotePhoto.isNullOrBlank()) return EmbeddingProducer.REMOTE
        return EmbeddingProducer.NONE
    }

    /**
     * Unlike [producerForSync], falls back to [EmbeddingProducer.LOCAL] when there is no
     * remote photo but [hasLocalPhoto] is set.
     */
    fun producerForRebuild(
        hasEmbedding: Boolean,
        policyVersion: Int,
        remotePhoto: String?,
        hasLocalPhoto: Boolean,
    ): EmbeddingProducer {
        if (hasEmbedding && policyVersion == CURRENT_VERSION) return EmbeddingProducer.NONE
        if (!remotePhoto.isNullOrBlank()) return EmbeddingProducer.REMOTE
        if (hasLocalPhoto) return EmbeddingProducer.LOCAL
        return EmbeddingProducer.NONE
    }
}
