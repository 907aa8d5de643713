/*
 * Categories the admin embedding status label falls into: ready, preparing or warning.
 */
package com.syrinor.hrcamnative.ui.admin

enum class EmbeddingStatusKind {
    READY,
    PREPARING,
    WARNING,
}
