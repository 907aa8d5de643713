/*
 * Lists what scanning needs from the rest of the app: config as a flow, enrolled vectors per site
 * as id and float array pairs, employee lookup, attendance recording with the frame, and a sync
 * trigger.
 */
package com.syrinor.hrcamnative.ui.scan

import android.graphics.Bitmap

import com.syrinor.hrcamnative.attendance.RecordResult
import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.EmployeeEntity

import kotlinx.coroutines.flow.Flow

interface ScanRuntime {
    val config: Flow<AppConfig>
    fun observeEnrolled(siteId: Int): Flow<List<Pair<String, FloatArray>>>
    suspend fun findEmployee(siteId: Int, employeeId: String): EmployeeEntity?
    suspend fun record(
        employee: EmployeeEntity,
        siteId: Int,
        nowMs: Long,
        frame: Bitmap,
    ): RecordResult

    fun enqueueEventSync()
}
