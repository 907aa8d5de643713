/*
 * Passes a recognized employee and the attendance record result straight to publishRecordResult,
 * adding no logic of its own.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.attendance.RecordResult
import com.syrinor.hrcamnative.data.EmployeeEntity

private fun FaceApiScanViewModel.handleRecognizedBody(
    employee: EmployeeEntity,
    result: RecordResult,
) {
    publishRecordResult(employee, result)
}
