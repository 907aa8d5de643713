/*
 * Carries one sync payload: changed employees, optional deleted and active employee id lists, and
 * server time.
 */
package com.syrinor.hrcamnative.sync

data class ChangeSetDto(
    val employees: List<EmployeeDto> = emptyList(),
    val deletedEmployeeIds: List<Long>? = null,
    val activeEmployeeIds: List<Long>? = null,
    val serverTime: String? = null,
)
