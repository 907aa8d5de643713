/*
 * Turns a per-employee content-type function into a lookup by list index, throwing for indexes
 * outside items.
 */
package com.syrinor.hrcamnative.ui.candidate

import com.syrinor.hrcamnative.data.EmployeeEntity

private class CandidatePhotoSheetItemsContentType(
    private val contentType: (EmployeeEntity) -> Any,
    private val items: List<EmployeeEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
