/*
 * Names the source for a new face embedding: none, remote photo, or local photo.
 */
package com.syrinor.hrcamnative.sync

internal enum class EmbeddingProducer {
    NONE,
    REMOTE,
    LOCAL,
}
