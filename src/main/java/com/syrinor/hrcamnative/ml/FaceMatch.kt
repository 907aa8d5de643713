/*
 * Holds a matched label with its similarity, margin and ambiguity flag.
 */
package com.syrinor.hrcamnative.ml

data class FaceMatch(
    val label: String,
    val similarity: Float,
    val margin: Float,
    val isAmbiguous: Boolean,
)
