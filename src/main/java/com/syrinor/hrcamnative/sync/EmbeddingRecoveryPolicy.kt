/*
 * Decides which employee's embedding to retry next and when, using a backoff that grows with the
 * failure count and is capped at its last step.
 */
package com.syrinor.hrcamnative.sync

import com.syrinor.hrcamnative.data.EmployeeEntity

object EmbeddingRecoveryPolicy {
    private val retryDelaysMs = longArrayOf(
        60_000L,
        5L * 60_000L,
        15L * 60_000L,
        60L * 60_000L,
    )

    /**
     * For example, a count of 0 or 1 gives 60 s, a count of 2 gives 5 min, and a count of 4 or
     * more gives 60 min.
     */
    fun retryDelayMs(failureCount: Int): Long =
        retryDelaysMs[(failureCount.coerceAtLeast(1) - 1).coerceAtMost(retryDelaysMs.lastIndex)]

    fun isEligible(employee: EmployeeEntity, nowMs: Long): Boolean {
        if (employee.status != 100 || employee.remotePhoto.isNullOrBlank()) return false
        if (EmbeddingPolicy.isCurrentEmbedding(employee.embedding, employee.embeddingPolicyVersion)) return false
        // An employee who has never failed is eligible at once.
        val failedAt = employee.embeddingFailedAt ?: return true
        return nowMs - failedAt >= retryDelayMs(employee.embeddingFailureCount)
    }

    /**
     * Employees who have never failed sort first through MIN_VALUE, then those with the oldest
     * failure; ties are broken by id.
     */
    fun selectNext(employees: List<EmployeeEntity>, nowMs: Long): EmployeeEntity? =
        employees.asSequence()
            .filter { isEligible(it, nowMs) }
            .sortedWith(compareBy<EmployeeEntity> { it.embeddingFailedAt ?: Long.MIN_VALUE }.thenBy { it.id })
            .firstOrNull()
}
