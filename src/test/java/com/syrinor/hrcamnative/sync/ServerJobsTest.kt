/*
 * Runs the server-facing jobs against a local HR server with two employees on site 1 and one on
 * site 2: saving settings, terminal enrollment and its status checks, and the employee sync, event
 * sync, candidate photo upload and retention workers, each run once through runWorker instead of
 * WorkManager's scheduler. The first status check registers the terminal, and the server's admin
 * URLs then approve, reject or revoke it. Uploads need a terminal the server approved and a
 * further check so the terminal stores that status. Each test gets a fresh device host and server
 * from setUp, and tearDown stops the server.
 */
package com.syrinor.hrcamnative.sync

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.syrinor.hrcamnative.attendance.AttendanceType
import com.syrinor.hrcamnative.candidate.CandidatePhotoFileStore
import com.syrinor.hrcamnative.configure
import com.syrinor.hrcamnative.data.AppConfigStore
import com.syrinor.hrcamnative.data.AppDatabase
import com.syrinor.hrcamnative.data.AttendanceLogEntity
import com.syrinor.hrcamnative.data.CandidatePhotoSubmissionEntity
import com.syrinor.hrcamnative.data.TerminalEnrollmentStatus
import com.syrinor.hrcamnative.data.TerminalEnrollmentStore
import com.syrinor.hrcamnative.host.DeviceHost
import com.syrinor.hrcamnative.runWorker
import com.syrinor.hrcamnative.startServer
import com.syrinor.hrcamnative.ui.admin.CheckEnrollmentStatus
import com.syrinor.hrcamnative.ui.admin.SaveSettings
import com.syrinor.hrcamnative.writeEmployees
import com.syrinor.hrserver.HrServer
import java.io.File
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private lateinit var context: Context
    private lateinit var server: HrServer
    /**
     * A getter, so each use goes through AppDatabase.get with the context set in setUp instead of
     * a value captured before it.
     */
    private val db get() = AppDatabase.get(context)

    @Before
    fun setUp() {
        context = DeviceHost.install()
        server = startServer(
            """[{"id":101,"siteId":1,"name":"Анна","updatedAt":"2026-12-01T08:00:00Z"},
               {"id":102,"siteId":1,"name":"Борис","updatedAt":"2026-12-01T08:00:00Z"},
               {"id":201,"siteId":2,"name":"Иван","updatedAt":"2026-12-01T08:00:00Z"}]""",
        )
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Runs one enrollment status check with the stored config; retry = true asks the server to
     * register the terminal again.
     */
    private fun check(retry: Boolean = false) = runBlocking {
        val config = AppConfigStore(context).config.first()
        CheckEnrollmentStatus(TerminalEnrollmentStore(context), context, config, retry)(this)
    }

    private fun admin(connectionId: String, action: String) =
        URL("${server.url}/admin/terminals/$connectionId/$action").readText()

    /**
     * Configures site 1, lets the first check register the terminal, approves that single
     * connection on the server and returns its id; callers still run another check so the terminal
     * records APPROVED.
     */
    private fun approvedTerminal(): String {
        configure(context, server, 1)
        check()
        val id = server.terminals.single().connectionId
        admin(id, "approve")
        return id
    }

    @Test
    fun saveSettingsStoresTrimmedValuesAndQueuesEnrollment() = runBlocking {
        val message = mutableStateOf("")
        // The URL state holds surrounding spaces and a doubled trailing slash; the stored URL
        // equals server.url, so both are removed, and the site text "1" becomes 1.
        SaveSettings(
            AppConfigStore(context), TerminalEnrollmentStore(context), context,
            mutableStateOf("1"), mutableStateOf("  ${server.url}//  "), message,
        )(this)
        assertEquals(server.url, AppConfigStore(context).config.first().serverUrl)
        assertEquals(1, AppConfigStore(context).config.first().siteId)
        assertEquals("Сохранено. Запрос подключения отправлен.", message.value)
        // SaveSettings queues its enrollment under its own unique name, separate from the
        // terminal_enrollment chain scheduled at launch.
        val queued = WorkManager.getInstance(context).getWorkInfosForUniqueWork("terminal_enrollment_now").get()
        assertTrue(queued.any { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun terminalIsRegisteredThenApprovedThroughSignedStatusChecks() {
        configure(context, server, 1)
        // The first check registers the terminal and reports PENDING; the second stays PENDING
        // until an admin approves.
        assertEquals(TerminalEnrollmentStatus.PENDING, check().status)
        val terminal = server.terminals.single()
        // The terminal sent its public key to the server in PEM form.
        assertTrue(terminal.publicKeyPem.startsWith("-----BEGIN PUBLIC KEY-----"))
        assertEquals(TerminalEnrollmentStatus.PENDING, check().status)

        admin(terminal.connectionId, "approve")
        assertEquals(TerminalEnrollmentStatus.APPROVED, check().status)
        admin(terminal.connectionId, "reject")
        assertEquals(TerminalEnrollmentStatus.REJECTED, check().status)
        // «Повторить запрос» registers again and the server puts the request back to pending.
        assertEquals(TerminalEnrollmentStatus.PENDING, check(retry = true).status)
        // The retry reuses the existing terminal record instead of adding a second one.
        assertEquals(1, server.terminals.size)
    }

    @Test
    fun employeeSyncFillsTheDatabaseAndFollowsChanges() = runBlocking {
        configure(context, server, 1)
        // The first sync stores only the site 1 employees.
        assertEquals(Result.success(), runWorker<EmployeeSyncWorker>(context))
        assertEquals(listOf("Анна", "Борис"), db.employeeDao().getBySite(1).map { it.name })

        // 101 gets a new name with a later updatedAt, and 102 gets a deletedAt; the next sync
        // applies the rename and removes 102.
        server.writeEmployees(
            """[{"id":101,"siteId":1,"name":"Анна К.","updatedAt":"2099-01-01T00:00:00Z"},
               {"id":102,"siteId":1,"name":"Борис","updatedAt":"2026-12-01T08:00:00Z","deletedAt":"2099-01-01T00:00:00Z"}]""",
        )
        runWorker<EmployeeSyncWorker>(context)
        assertEquals(listOf("Анна К."), db.employeeDao().getBySite(1).map { it.name })
        // The QR keys came along with the employee sync.
        assertTrue(com.syrinor.hrcamnative.data.QrSecurityStore(context).snapshot.first().keys.containsKey(server.qrKeyId))
    }

    @Test
    fun eventSyncPushesNumericEmployeesAndMarksThemSynced() = runBlocking {
        configure(context, server, 1)
        val dao = db.attendanceDao()
        dao.insert(AttendanceLogEntity("e1", "101", "Анна", 1_000L, AttendanceType.ENTRY, 1))
        // The employee id "guest" is not numeric, so it is not sent and stays unsynced, while e1
        // is sent and marked synced.
        dao.insert(AttendanceLogEntity("e2", "guest", "Гость", 2_000L, AttendanceType.ENTRY, 1))
        assertEquals(Result.success(), runWorker<EventSyncWorker>(context))
        assertEquals("e1", server.events.single()["localEventId"].asString)
        assertEquals("ENTRY", server.events.single()["type"].asString)
        assertEquals(listOf("e2"), dao.unsynced().map { it.id })
    }

    @Test
    fun candidatePhotoIsUploadedSignedOnceApproved() = runBlocking {
        approvedTerminal()
        check()
        // Written through CandidatePhotoFileStore, so the file on disk is the JPEG the app
        // produces, whose first byte is the 0xFF checked below.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        val id = UUID.randomUUID().toString()
        val path = CandidatePhotoFileStore(context).write(bitmap, id)
        db.candidatePhotoSubmissionDao().insert(CandidatePhotoSubmissionEntity(id, "101", 1, path, 5_000L))

        assertEquals(Result.success(), runWorker<CandidatePhotoUploadWorker>(context))
        val stored = server.candidatePhotos.single()
        assertEquals("101", stored["employeeId"].asString)
        // The server checked the signature and the digest of these bytes: the JPEG the terminal wrote.
        assertEquals(0xFF.toByte(), File(stored["file"].asString).readBytes().first())
        // After a successful upload the local file is deleted and no submission is left pending.
        assertFalse(File(path).exists())
        assertEquals(emptyList<Any>(), db.candidatePhotoSubmissionDao().getPending())
    }

    @Test
    fun candidateUploadOfARevokedTerminalIsBlockedAndStaysPending() = runBlocking {
        val connection = approvedTerminal()
        check()
        // Revoked after the terminal stored APPROVED; the worker meets the new status when it
        // runs.
        admin(connection, "revoke")
        val id = UUID.randomUUID().toString()
        val path = CandidatePhotoFileStore(context).write(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), id)
        db.candidatePhotoSubmissionDao().insert(CandidatePhotoSubmissionEntity(id, "101", 1, path, 5_000L))

        runWorker<CandidatePhotoUploadWorker>(context)
        assertEquals(TerminalEnrollmentStatus.REVOKED, TerminalEnrollmentStore(context).read().status)
        // With the terminal revoked, the submission stays pending and its file is kept.
        assertEquals(listOf(id), db.candidatePhotoSubmissionDao().getPending().map { it.submissionId })
        assertTrue(File(path).exists())
    }

    @Test
    fun retentionDeletesOldSyncedRowsAndTheirPhotosOnly() = runBlocking {
        val dao = db.attendanceDao()
        // Eight days before now.
        val old = System.currentTimeMillis() - 8L * 24 * 3600 * 1000
        val photo = File(context.filesDir, "old.jpg").apply { writeText("x") }
        dao.insert(AttendanceLogEntity("old", "101", "Анна", old, AttendanceType.ENTRY, 1, eventPhotoPath = photo.path))
        dao.insert(AttendanceLogEntity("unsynced", "101", "Анна", old, AttendanceType.EXIT, 1))
        dao.insert(AttendanceLogEntity("recent", "101", "Анна", System.currentTimeMillis(), AttendanceType.ENTRY, 1))
        // "recent" is also marked synced at the old time yet survives, so the retention rule goes
        // by the event's own timestamp, not the sync time.
        dao.markSynced("old", old)
        dao.markSynced("recent", old)

        runWorker<RetentionWorker>(context)
        // The old unsynced row stays; only the old synced row is removed, together with its photo
        // file.
        assertEquals(listOf("recent", "unsynced"), dao.recent(10).map { it.id }.sorted())
        assertFalse(photo.exists())
    }
}
