/*
 * Keeps a site's local employee rows in step with the server, either by a full download
 * (bootstrap) or by a change feed since the last stored sync time (incremental). Both paths run
 * inside the coordinator's exclusive section and load the site's local rows once into a map keyed
 * by string id. Remote records are then upserted through EmployeeMapper, first deleting the cached
 * photo file when the photo changed. Rows the server no longer reports are deleted, and finally
 * the new sync time is saved and the upsert and delete counts are returned.
 */
package com.syrinor.hrcamnative.sync

import com.syrinor.hrcamnative.data.EmployeeRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EmployeeSyncService(
    private val api: HrCamApi,
    private val repo: EmployeeRepository,
    private val state: SyncStateStore,
    private val coordinator: EmployeeSyncCoordinator = EmployeeSyncCoordinator.processWide,
    private val photoCacheCleaner: EmployeePhotoCacheCleaner = EmployeePhotoCacheCleaner(),
) {
    /**
     * Every remote record is upserted and counted whether or not it changed, and any local row
     * whose id is missing from the response is deleted.
     */
    suspend fun bootstrap(server: String, siteId: Int): EmployeeSyncResult = coordinator.runExclusive {
        val dtos = api.getEmployees(SyncUrls.employees(server, siteId))
        val localById = repo.getBySite(siteId).associateBy { it.id }
        // Remote ids are turned into strings to match local ids, so remote 42 pairs with local
        // "42".
        val remoteIds = dtos.map { it.id.toString() }.toSet()
        var upserted = 0
        dtos.forEach { dto ->
            val existing = localById[dto.id.toString()]
            if (EmployeeMapper.hasPhotoChanged(dto, existing)) {
                photoCacheCleaner.deleteStalePhoto(existing?.localPhotoPath)
            }
            val entity = EmployeeMapper.toEntity(dto, siteId, existing)
            repo.upsert(entity)
            upserted++
        }
        var deleted = 0
        localById.values.forEach { local ->
            if (local.id !in remoteIds) {
                repo.deleteById(local.id)
                deleted++
            }
        }
        // The device clock is used here, not a server time.
        state.setLastSync(siteId, nowIso())
        EmployeeSyncResult(updated = upserted, removed = deleted)
    }

    suspend fun incremental(server: String, siteId: Int): EmployeeSyncResult = coordinator.runExclusive {
        val since = state.lastSync(siteId)
        val dto = api.getChanges(SyncUrls.changes(server, siteId, since))
        var upserted = 0
        var deleted = 0
        val localById = repo.getBySite(siteId).associateBy { it.id }

        dto.employees.forEach { remote ->
            val local = localById[remote.id.toString()]
            // Records the mapper judges unchanged are skipped and left out of the upsert count.
            if (!EmployeeMapper.shouldUpdate(remote, local)) return@forEach
            if (EmployeeMapper.hasPhotoChanged(remote, local)) {
                photoCacheCleaner.deleteStalePhoto(local?.localPhotoPath)
            }
            val entity = EmployeeMapper.toEntity(remote, siteId, local)
            repo.upsert(entity)
            upserted++
        }

        dto.deletedEmployeeIds.orEmpty().forEach { id ->
            val key = id.toString()
            // Deleted ids with no local row are ignored, so the count reflects only rows actually
            // removed.
            if (localById.containsKey(key)) {
                repo.deleteById(key)
                deleted++
            }
        }

        // When the server sends the full list of active ids, prune every local employee not in it.
        dto.activeEmployeeIds?.let { activeIds ->
            val activeSet = activeIds.map { it.toString() }.toSet()
            val deletedSet = dto.deletedEmployeeIds.orEmpty().map { it.toString() }.toSet()
            localById.values.forEach { local ->
                // An id already deleted above is neither deleted nor counted again.
                if (local.id !in activeSet && local.id !in deletedSet) {
                    repo.deleteById(local.id)
                    deleted++
                }
            }
        }

        // The server's time is preferred so the next "since" follows the server clock, with the
        // device's UTC time as fallback.
        state.setLastSync(siteId, dto.serverTime ?: nowIso())
        EmployeeSyncResult(updated = upserted, removed = deleted)
    }

    private fun nowIso(): String {
        // The 'Z' is literal text, so the zone must be set to UTC on the next line for it to be
        // true; Locale.US keeps the digits ASCII.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }
}
