/*
 * Records one attendance event for an employee at a site, alternating entry and exit. It reads
 * that employee's last log at the site and drops the event if it falls inside the duplicate
 * window. It then picks the next type and only then creates the event photo, so skipped events
 * leave no photo. A photo created here is deleted if the insert fails.
 */
package com.syrinor.hrcamnative.attendance

import com.syrinor.hrcamnative.data.AttendanceLogEntity
import com.syrinor.hrcamnative.data.AttendanceRepository
import com.syrinor.hrcamnative.data.EmployeeEntity
import java.util.UUID

class AttendanceRecorder {
    /**
     * These function fields let either a repository or plain lambdas back the lookup and insert.
     */
    private val lastForEmployeeAtSite: suspend (String, Int) -> AttendanceLogEntity?
    private val insert: suspend (AttendanceLogEntity) -> Unit

    constructor(
        repo: AttendanceRepository,
    ) {
        lastForEmployeeAtSite = { employeeId, siteId ->
            repo.lastForEmployeeAtSite(employeeId, siteId)
        }
        insert = { attendance -> repo.insert(attendance) }
    }

    constructor(
        lastForEmployeeAtSite: suspend (String, Int) -> AttendanceLogEntity?,
        insert: suspend (AttendanceLogEntity) -> Unit,
    ) {
        this.lastForEmployeeAtSite = lastForEmployeeAtSite
        this.insert = insert
    }

    suspend fun record(
        employee: EmployeeEntity,
        siteId: Int,
        nowMs: Long = System.currentTimeMillis(),
        eventPhotoPath: String? = null,
        eventPhotoProvider: EventPhotoProvider? = null,
    ): RecordResult {
        // A ready path and a provider are mutually exclusive; passing both throws
        // IllegalArgumentException.
        require(eventPhotoPath == null || eventPhotoProvider == null) {
            "Pass either eventPhotoPath or eventPhotoProvider, not both"
        }
        require(employee.siteId == siteId) {
            "Employee does not belong to site $siteId"
        }
        val last = lastForEmployeeAtSite(employee.id, siteId)
        // With no last log there is no prior attendance, so nothing counts as a duplicate.
        if (AttendanceGuards.isRecentAttendance(last?.timestampMs, nowMs)) {
            return RecordResult.DuplicateIgnored
        }

        val type = AttendanceRules.nextType(last?.type)
        // The provider runs only when no path was given; a null from create() stores no photo.
        val createdPhotoPath = if (eventPhotoPath == null) {
            eventPhotoProvider?.create()
        } else {
            null
        }
        try {
            insert(
                AttendanceLogEntity(
                    id = UUID.randomUUID().toString(),
                    employeeId = employee.id,
                    employeeName = employee.name,
                    timestampMs = nowMs,
                    type = type,
                    siteId = siteId,
                    syncStatus = "UNSYNCED",
                    eventPhotoPath = eventPhotoPath ?: createdPhotoPath,
                ),
            )
        } catch (t: Throwable) {
            // Only a photo created in this call is deleted; a path passed in by the caller is left
            // alone.
            if (createdPhotoPath != null) {
                try {
                    eventPhotoProvider?.delete(createdPhotoPath)
                } catch (ignored: Throwable) {
                    // Best-effort cleanup; the original failure is rethrown below.
                }
            }
            throw t
        }
        return RecordResult.Recorded(type)
    }
}
