/*
 * Interface for what a face scan screen needs: per-site streams of employees, enrolled descriptors
 * and config, plus lookups, descriptor storage and attendance recording.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.attendance.RecordResult
import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentJob
import kotlinx.coroutines.flow.Flow

interface FaceApiScanRuntime {
  fun observeEmployees(siteId: Int): Flow<List<EmployeeEntity>>
  /**
   * Each emitted list pairs a string identifier with a float descriptor array for the given site.
   */
  fun observeFaceApiEnrolled(siteId: Int): Flow<List<Pair<String, FloatArray>>>
  val config: Flow<AppConfig>
  suspend fun findEmployee(siteId: Int, employeeId: String): EmployeeEntity?
  suspend fun loadEnrollmentPhoto(job: FaceApiEnrollmentJob): String?
  suspend fun saveFaceApiDescriptor(id: String, descriptor: FloatArray, sourceVersion: Int)
  suspend fun markFaceApiDescriptorFailure(id: String, nowMs: Long, reason: String)
  /**
   * The frame data URL is nullable, so a record can be made without an image.
   */
  suspend fun record(
    employee: EmployeeEntity,
    siteId: Int,
    nowMs: Long,
    frameDataUrl: String?,
  ): RecordResult
  fun enqueueEventSync()
}
