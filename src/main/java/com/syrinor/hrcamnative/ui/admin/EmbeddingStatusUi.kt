package com.syrinor.hrcamnative.ui.admin

/**
 * The label text is shown as written and paired with its visual kind.
 */
data class EmbeddingStatusUi(
    val label: String,
    val kind: EmbeddingStatusKind,
)
