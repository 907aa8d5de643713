/*
 * Records one match attempt's outcome reason, candidate counts, query dimension, top two
 * similarities, their gap, threshold, margin and optional match.
 */
package com.syrinor.hrcamnative.ml

data class FaceMatchEvaluation(
    val reason: FaceMatchReason,
    val candidateCount: Int,
    val compatibleCount: Int,
    val queryDimension: Int,
    val bestSimilarity: Float?,
    val secondSimilarity: Float?,
    val gap: Float?,
    val threshold: Float,
    val margin: Float,
    val match: FaceMatch?,
)
