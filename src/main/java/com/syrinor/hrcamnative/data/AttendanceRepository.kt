/*
 * Thin pass-through to AttendanceDao; each method forwards its arguments unchanged and returns the
 * DAO's result.
 */
package com.syrinor.hrcamnative.data

class AttendanceRepository(private val dao: AttendanceDao) {
    suspend fun insert(log: AttendanceLogEntity) = dao.insert(log)
    suspend fun lastForEmployeeAtSite(employeeId: String, siteId: Int): AttendanceLogEntity? =
        dao.lastForEmployeeAtSite(employeeId, siteId)
    suspend fun unsynced(): List<AttendanceLogEntity> = dao.unsynced()
    suspend fun markSynced(id: String, ackMs: Long) = dao.markSynced(id, ackMs)
    /**
     * The row limit defaults to 100 when callers give none.
     */
    suspend fun recent(limit: Int = 100): List<AttendanceLogEntity> = dao.recent(limit)
}
