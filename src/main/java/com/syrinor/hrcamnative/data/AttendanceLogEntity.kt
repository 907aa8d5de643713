package com.syrinor.hrcamnative.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.syrinor.hrcamnative.attendance.AttendanceType

/**
 * One row per attendance event. syncStatus starts UNSYNCED and serverAckAt null until the
 * repository's markSynced records an ack time.
 */
@Entity(tableName = "attendance_logs")
data class AttendanceLogEntity(
    @PrimaryKey val id: String,
    val employeeId: String,
    val employeeName: String,
    val timestampMs: Long,
    val type: AttendanceType,
    val siteId: Int,
    val syncStatus: String = "UNSYNCED",
    @ColumnInfo(name = "photoPath") val eventPhotoPath: String? = null,
    @ColumnInfo(name = "syncedAtMs") val serverAckAt: Long? = null,
)
