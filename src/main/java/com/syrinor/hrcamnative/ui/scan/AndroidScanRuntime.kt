/*
 * Adapts the app's Room database, repositories and photo storage to the ScanRuntime contract used
 * by the scan screen. The constructor opens the database once and wires every collaborator, and
 * each override then delegates to one of them. No state is kept beyond those collaborators.
 */
package com.syrinor.hrcamnative.ui.scan

import android.content.Context
import android.graphics.Bitmap
import com.syrinor.hrcamnative.attendance.AttendanceRecorder
import com.syrinor.hrcamnative.attendance.EventPhotoStore
import com.syrinor.hrcamnative.attendance.RecordResult
import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.AttendanceRepository
import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.data.EmployeeRepository
import com.syrinor.hrcamnative.sync.ImmediateSync
import kotlinx.coroutines.flow.Flow

/**
 * 考勤扫脸 → [ScanViewModel] 的 Android 适配器。装配 [AttendanceRecorder]（经
 * [AttendanceRepository] 写考勤）、[EmployeeRepository]（按现场查员工与已注册人脸）、
 * [EventPhotoStore]（抓拍照片）和 [AppConfigStore]（配置）。
 */
class AndroidScanRuntime(context: Context) : ScanRuntime {
    /**
     * The application context is held rather than the caller's context, so long-lived
     * collaborators never retain a screen-scoped context.
     */
    private val appContext = context.applicationContext
    private val db: AppDatabase
    private val employees: EmployeeRepository
    private val recorder: AttendanceRecorder
    private val photos: EventPhotoStore
    override val config: Flow<AppConfig>

    init {
        db = AppDatabase.get(appContext)
        employees = EmployeeRepository(db.employeeDao())
        val repository = AttendanceRepository(db.attendanceDao())
        recorder = AttendanceRecorder(repository)
        photos = EventPhotoStore(appContext)
        // Built once, so config is always this same Flow instance.
        config = AppConfigStore(appContext).config
    }

    override fun observeEnrolled(siteId: Int): Flow<List<Pair<String, FloatArray>>> =
        employees.observeEnrolledFaces(siteId)

    /**
     * Loads every employee of the site and scans them in order for a matching id. It returns null
     * when none matches; if ids repeat, the first match wins.
     */
    override suspend fun findEmployee(siteId: Int, employeeId: String): EmployeeEntity? =
        employees.getBySite(siteId).firstOrNull { it.id == employeeId }

    /**
     * The frame is passed on only as a provider from the photo store, so whether and when the
     * photo is saved is up to the recorder.
     */
    override suspend fun record(
        employee: EmployeeEntity,
        siteId: Int,
        nowMs: Long,
        frame: Bitmap,
    ): RecordResult = recorder.record(
        employee = employee,
        siteId = siteId,
        nowMs = nowMs,
        // 有抓拍帧时附带照片。
        eventPhotoProvider = frame.let { photos.provider(it) },
    )

    override fun enqueueEventSync() = ImmediateSync.enqueueEventSyncNow(appContext)
}
