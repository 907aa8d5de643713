/*
 * Uploads unsynced attendance events one at a time, turning each into an AccessEventDto with a UTC
 * timestamp. Each event that posts successfully is marked synced, and the others stay pending for
 * a later pass.
 */
package com.syrinor.hrcamnative.sync

import com.syrinor.hrcamnative.data.AttendanceRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EventSyncService(
    private val api: HrCamApi,
    private val repo: AttendanceRepository,
) {
    /**
     * Pushes every unsynced local event with a numeric employeeId.
     * Returns the count of successfully posted.
     */
    suspend fun pushPending(server: String, fallbackSiteId: Int): Int {
        val pending = repo.unsynced()
        var pushed = 0
        for (e in pending) {
            // An event whose employeeId is not numeric is skipped and never marked synced, so
            // every pass skips it again.
            val empId = e.employeeId.toLongOrNull() ?: continue
            val dto = AccessEventDto(
                employeeId = empId,
                siteId = if (e.siteId > 0) e.siteId else fallbackSiteId,
                eventTime = isoFromMillis(e.timestampMs),
                type = e.type.name,
                localEventId = e.id,
            )
            // An exception on one event counts as a failed post, so the loop goes on to the rest.
            val resp = try { api.postEvent(SyncUrls.accessEvent(server), dto) } catch (_: Exception) { null }
            if (resp != null && resp.isSuccessful) {
                repo.markSynced(e.id, System.currentTimeMillis())
                pushed++
            }
        }
        return pushed
    }

    private fun isoFromMillis(ms: Long): String {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The UTC zone makes the literal 'Z' true: for example, 0 ms formats as
        // 1970-01-01T00:00:00.000Z.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(ms))
    }
}
