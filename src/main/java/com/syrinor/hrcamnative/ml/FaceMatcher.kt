/*
 * Matches a query embedding against labeled stored vectors by cosine similarity and records why it
 * accepted or rejected. evaluate first screens out an empty candidate list and a non-finite query
 * or settings. It then scores every candidate through cosine, drops those it cannot score and
 * ranks the rest. The best score must reach threshold and, when rejectAmbiguous is set, beat the
 * runner-up by at least margin. Every exit builds its record through evaluateResult, so each
 * result carries the counts and configured limits, and a FaceMatch only on MATCHED.
 */
package com.syrinor.hrcamnative.ml

import kotlin.math.sqrt

/**
 * Cosine-similarity matcher over stored embedding vectors.
 *
 * Kandidátů (vektorů) může být pro jednoho zaměstnance více — vrací se best-of výsledek.
 */
class FaceMatcher(
    private val threshold: Float = 0.62f,
    private val margin: Float = 0.08f,
    private val rejectAmbiguous: Boolean = true,
) {

    /**
     * Same decision as evaluate, keeping only the match, which is null for every reason except
     * MATCHED.
     */
    fun findBest(query: FloatArray, candidates: List<Pair<String, FloatArray>>): FaceMatch? {
        return evaluate(query, candidates).match
    }

    /**
     * Vyhodnotí každého kandidáta a vrací výsledek s nejvyšší cosine similarity
     * a druhý nejlepší výsledek se stejnou cestou výpočtu (pro margin check).
     */
    fun evaluate(query: FloatArray, candidates: List<Pair<String, FloatArray>>): FaceMatchEvaluation {
        // Checked first, so an empty list reports EMPTY_ENROLLMENT even when the query is also
        // invalid.
        if (candidates.isEmpty()) return evaluateResult(candidates, query, FaceMatchReason.EMPTY_ENROLLMENT)
        if (query.isEmpty() || query.any { !it.isFinite() } || !threshold.isFinite() || !margin.isFinite()) {
            return evaluateResult(candidates, query, FaceMatchReason.INVALID_QUERY)
        }

        // Unscorable vectors vanish here, and ranked.size becomes compatibleCount; an id with
        // several vectors contributes several entries, and its best one can rank first.
        val ranked = candidates
            .mapNotNull { (id, emb) -> cosine(query, emb)?.let { id to it } }
            .sortedByDescending { it.second }

        val top = ranked.firstOrNull() ?: return evaluateResult(candidates, query, FaceMatchReason.NO_COMPATIBLE_VECTORS)
        if (!top.second.isFinite()) return evaluateResult(candidates, query, FaceMatchReason.NO_COMPATIBLE_VECTORS)

        val second = ranked.getOrNull(1)
        // With a single compatible vector there is no runner-up, so the reported gap defaults to
        // 2, the widest spread two cosines can have.
        val runnerUpGap = second?.let { top.second - it.second } ?: 2f
        if (!runnerUpGap.isFinite()) return evaluateResult(candidates, query, FaceMatchReason.NO_COMPATIBLE_VECTORS, ranked.size)

        if (top.second < threshold) {
            return evaluateResult(candidates, query, FaceMatchReason.BELOW_THRESHOLD, ranked.size, top.second, second?.second, runnerUpGap)
        }

        // Example: top 0.80 and second 0.75 give a gap of 0.05, below the default margin of 0.08,
        // so the result is ambiguous; with rejectAmbiguous false it still matches, with the flag
        // carried in FaceMatch.
        val ambiguous = second != null && runnerUpGap < margin
        if (ambiguous && rejectAmbiguous) {
            return evaluateResult(candidates, query, FaceMatchReason.AMBIGUOUS, ranked.size, top.second, second?.second, runnerUpGap)
        }

        return evaluateResult(
            candidates,
            query,
            FaceMatchReason.MATCHED,
            ranked.size,
            top.second,
            second?.second,
            runnerUpGap,
            FaceMatch(top.first, top.second, runnerUpGap, ambiguous),
        )
    }

    /**
     * Returns null instead of a score when the lengths differ, the stored vector is empty or
     * non-finite, a sum overflows, or either vector has near-zero length, so such candidates are
     * left out of the ranking.
     */
    private fun cosine(a: FloatArray, b: FloatArray): Float? {
        if (a.size != b.size || b.isEmpty() || b.any { !it.isFinite() }) return null
        var dot = 0f; var na = 0f; var nb = 0f
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        if (!dot.isFinite() || !na.isFinite() || !nb.isFinite()) return null
        val denom = sqrt(na) * sqrt(nb)
        // Example: an all-zero stored vector gives nb 0 and denom 0, so it is skipped rather than
        // divided by.
        if (!denom.isFinite() || denom <= 1e-10f) return null
        val result = dot / denom
        return result.takeIf(Float::isFinite)
    }

    /**
     * Defaults fill what earlier exits never computed: compatibleCount 0 and null similarities and
     * gap.
     */
    private fun evaluateResult(
        candidates: List<Pair<String, FloatArray>>,
        query: FloatArray,
        reason: FaceMatchReason,
        compatible: Int = 0,
        top: Float? = null,
        second: Float? = null,
        gap: Float? = null,
        match: FaceMatch? = null,
    ): FaceMatchEvaluation = FaceMatchEvaluation(
        reason = reason,
        candidateCount = candidates.size,
        compatibleCount = compatible,
        queryDimension = query.size,
        bestSimilarity = top,
        secondSimilarity = second,
        gap = gap,
        threshold = threshold,
        margin = margin,
        match = match,
    )
}
