/*
 * Connects the scan screen to on-device storage, the HTTP client and event sync, and resolves
 * enrollment photos into data URLs. A photo comes either from a local file or from a download. A
 * downloaded photo is also written under the app's employee_photos folder, and the employee row is
 * pointed at that file. Recording an attendance event decodes the camera frame into a bitmap and
 * hands it to the recorder as an event photo source. The bitmap is released once recording returns
 * or throws.
 */
package com.syrinor.hrcamnative.ui.scan

import android.content.Context
import com.syrinor.hrcamnative.attendance.AttendanceRecorder
import com.syrinor.hrcamnative.attendance.EventPhotoStore
import com.syrinor.hrcamnative.attendance.RecordResult
import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.AttendanceRepository
import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.data.EmployeeRepository
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentJob
import com.syrinor.hrcamnative.faceapi.FaceApiPhotoData
import com.syrinor.hrcamnative.faceapi.FaceApiPhotoSource
import com.syrinor.hrcamnative.sync.ImmediateSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

class AndroidFaceApiScanRuntime(
    context: Context,
) : FaceApiScanRuntime {
    private val appContext = context.applicationContext
    private val database = AppDatabase.get(appContext)
    private val employees = EmployeeRepository(database.employeeDao())
    private val recorder = AttendanceRecorder(AttendanceRepository(database.attendanceDao()))
    private val eventPhotos = EventPhotoStore(appContext)
    /**
     * One client serves every photo download, with a 15 s connect timeout and a 25 s read timeout.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    override val config: Flow<AppConfig> = AppConfigStore(appContext).config

    override fun observeEmployees(siteId: Int): Flow<List<EmployeeEntity>> =
        employees.observeBySite(siteId)

    override fun observeFaceApiEnrolled(siteId: Int): Flow<List<Pair<String, FloatArray>>> =
        employees.observeFaceApiEnrolled(siteId)

    /**
     * Runs on the IO dispatcher because both branches block on file or network access. The
     * trailing let applies to either source, so any null bytes give a null result. For a remote
     * source, the bytes are stored on disk before they are converted.
     */
    override suspend fun loadEnrollmentPhoto(job: FaceApiEnrollmentJob): String? =
        withContext(Dispatchers.IO) {
            when (val source = job.source) {
                is FaceApiPhotoSource.Local -> readLocalPhoto(source.path)
                is FaceApiPhotoSource.Remote -> downloadPhoto(source.url)?.also { bytes ->
                    saveCurrentEmployeePhoto(job.employeeId, bytes)
                }
            }?.let(FaceApiPhotoData::toDataUrl)
        }

    override suspend fun saveFaceApiDescriptor(
        id: String,
        descriptor: FloatArray,
        sourceVersion: Int,
    ) {
        employees.saveFaceApiDescriptor(id, descriptor, sourceVersion)
    }

    override suspend fun markFaceApiDescriptorFailure(
        id: String,
        nowMs: Long,
        reason: String,
    ) {
        // The reason is cut to its first 120 characters, so a 300-character error message is
        // stored as 120.
        employees.markFaceApiDescriptorFailure(
            id = id,
            nowMs = nowMs,
            reason = reason.take(MAX_FAILURE_REASON_CHARS),
        )
    }

    override suspend fun findEmployee(siteId: Int, employeeId: String): EmployeeEntity? =
        employees.getByIdAtSite(employeeId, siteId)

    override suspend fun record(
        employee: EmployeeEntity,
        siteId: Int,
        nowMs: Long,
        frameDataUrl: String?,
    ): RecordResult {
        // If the decoder yields no bitmap, recording goes ahead with no event photo provider.
        val bitmap = FaceApiEventFrameDecoder.decode(frameDataUrl)
        return try {
            recorder.record(
                employee = employee,
                siteId = siteId,
                nowMs = nowMs,
                eventPhotoProvider = bitmap?.let { eventPhotos.provider(it) },
            )
        } finally {
            // The finally block frees the bitmap even when record throws, so the provider can use
            // it only during the record call.
            bitmap?.recycle()
        }
    }

    override fun enqueueEventSync() {
        ImmediateSync.enqueueEventSyncNow(appContext)
    }

    private fun readLocalPhoto(path: String): ByteArray? {
        val file = File(path)
        // Accepts sizes from 1 to 12,582,912 bytes (12 × 1024 × 1024), so an empty file is
        // rejected just like an oversized one.
        if (!file.isFile || file.length() !in 1..12_582_912L) return null
        return runCatching {
            // runCatching turns any open or read error into null instead of throwing.
            file.inputStream().use(FaceApiPhotoData::readAtMost)
        }.getOrNull()
    }

    // Any failure while fetching or reading the photo yields null.
    private fun downloadPhoto(url: String): ByteArray? = try {
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            // A body of unknown length reports -1 and passes this check.
            if (body.contentLength() > 12_582_912L) return null
            body.byteStream().use(FaceApiPhotoData::readAtMost)
        }
    } catch (e: Exception) {
        null
    }

    private suspend fun saveCurrentEmployeePhoto(employeeId: String, bytes: ByteArray) {
        // Each employee gets one fixed file, employees_photos/<employeeId>.jpg, which a later
        // download overwrites.
        val target = File(File(appContext.filesDir, "employee_photos"), "$employeeId.jpg")
        target.parentFile?.mkdirs()
        // Failures are swallowed, so the caller still gets the photo. The row is updated only when
        // the employee exists, and its copy changes only localPhotoPath.
        runCatching {
            target.outputStream().use { it.write(bytes) }
            employees.getById(employeeId)?.let { current ->
                employees.upsert(current.copy(localPhotoPath = target.absolutePath))
            }
        }
    }

    private companion object {
        const val MAX_FAILURE_REASON_CHARS = 120
    }
}
