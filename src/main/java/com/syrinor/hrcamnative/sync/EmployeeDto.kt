/*
 * Server-side employee record; its optional fields default to null, empty text or zero.
 */
package com.syrinor.hrcamnative.sync

data class EmployeeDto(
    val id: Long,
    val siteId: Int? = null,
    val name: String = "",
    val photo: String = "",
    val photoVersion: Int = 0,
    val updatedAt: String? = null,
    val status: Int? = null
)
