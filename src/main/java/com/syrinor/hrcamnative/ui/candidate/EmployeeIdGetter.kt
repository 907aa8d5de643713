/*
 * Gets an employee's id as its key, so employees with equal ids give equal keys.
 */
package com.syrinor.hrcamnative.ui.candidate

import com.syrinor.hrcamnative.data.EmployeeEntity

private object EmployeeIdGetter : Function1<EmployeeEntity, String> {
    override fun invoke(employee: EmployeeEntity): String = employee.id
}
