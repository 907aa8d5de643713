/*
 * Keeps employees at the given site with status 100, no usable remote photo, and a name matching
 * every query word.
 */
package com.syrinor.hrcamnative.candidate

import com.syrinor.hrcamnative.data.EmployeeEntity
import java.util.Locale

object CandidateSearch {
    private val WHITESPACE = Regex("\\s+")

    fun filter(
        items: List<EmployeeEntity>,
        query: String,
        siteId: Int,
    ): List<EmployeeEntity> {
        val queryWords = words(query)
        return items.filter { employee ->
            employee.siteId == siteId &&
                employee.status == ACTIVE_STATUS &&
                employee.remotePhoto.let { it.isNullOrBlank() || it == "?" } &&
                queryWords.all { q -> words(employee.name).any { word -> word.startsWith(q) } }
        }
    }

    private fun words(value: String): List<String> =
        value.lowercase(Locale.ROOT).trim()
            .split(WHITESPACE)
            .filter(String::isNotEmpty)

    private const val ACTIVE_STATUS = 100
}
