/*
 * Builds an old-schema SQLite file by hand at the database path the app uses, then opens it
 * through AppDatabase so the migrations run, and exercises the employee, attendance and candidate
 * submission DAOs on the migrated tables. The raw file is written and closed before
 * AppDatabase.get, so opening it goes through migration instead of a fresh create.
 */
package com.syrinor.hrcamnative.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.syrinor.hrcamnative.attendance.AttendanceType
import com.syrinor.hrcamnative.host.DeviceHost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A version 7 database (employees without the face-api columns) opens through MIGRATION_7_8. */
    @Test
    fun version7MigratesAndTheDaosRunOnIt() = runBlocking {
        // The file name has to be the one AppDatabase opens; otherwise a new empty database is
        // created and no migration is exercised.
        val file = context.getDatabasePath("hrcam.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE employees (id TEXT NOT NULL PRIMARY KEY, siteId INTEGER NOT NULL, name TEXT NOT NULL, " +
                    "photoVersion INTEGER NOT NULL, updatedAt TEXT, status INTEGER NOT NULL, remotePhoto TEXT, " +
                    "localPhotoPath TEXT, embedding BLOB, embeddingSourceVersion INTEGER, embeddingPolicyVersion INTEGER NOT NULL, " +
                    "embeddingFailedAt INTEGER, embeddingFailureCount INTEGER NOT NULL, embeddingFailureReason TEXT)",
            )
            db.execSQL(
                "CREATE TABLE attendance_logs (id TEXT NOT NULL PRIMARY KEY, employeeId TEXT NOT NULL, employeeName TEXT NOT NULL, " +
                    "timestampMs INTEGER NOT NULL, type TEXT NOT NULL, siteId INTEGER NOT NULL, syncStatus TEXT NOT NULL, " +
                    "photoPath TEXT, syncedAtMs INTEGER)",
            )
            db.execSQL("CREATE TABLE used_qr_nonces (nonce_hash TEXT NOT NULL PRIMARY KEY, expires_at_ms INTEGER NOT NULL)")
            // One employee on site 3 with a value for every old column, so it can be read back
            // after the migration.
            db.execSQL("INSERT INTO employees VALUES ('7', 3, 'Ann', 1, NULL, 100, NULL, NULL, NULL, NULL, 0, NULL, 0, NULL)")
            db.version = 6
        }
        DeviceHost.install()
        // 6 → 7 rebuilds the candidate table with its unique index, 7 → 8 adds the face-api columns.
        val database = AppDatabase.get(context)

        val employees = EmployeeRepository(database.employeeDao())
        assertEquals("Ann", employees.getBySite(3).single().name)
        // 128 distinct values from 0 up to 127/128, so a round trip that reordered, truncated or
        // zeroed the array would fail the comparison.
        val descriptor = FloatArray(128) { it / 128f }
        employees.saveFaceApiDescriptor("7", descriptor, 1)
        assertEquals(descriptor.toList(), database.employeeDao().getById("7")!!.faceApiDescriptor!!.toList())

        val attendance = database.attendanceDao()
        // Only row "a" carries an event photo path, so it is the one path the retention query can
        // return.
        attendance.insert(AttendanceLogEntity("a", "7", "Ann", 1_000L, AttendanceType.ENTRY, 3, eventPhotoPath = "/p.jpg"))
        attendance.insert(AttendanceLogEntity("b", "7", "Ann", 2_000L, AttendanceType.EXIT, 3))
        assertEquals(listOf("a", "b"), attendance.unsynced().map { it.id }.sorted())
        // Row "a" is marked synced at 5000; both rows have timestamps below the cut-off of 10000,
        // but "b" stays unsynced and so survives deleteOldSynced.
        attendance.markSynced("a", 5_000L)
        assertEquals(listOf("b"), attendance.unsynced().map { it.id })
        // Only synced rows older than the cut-off go, with their photo paths.
        assertEquals(listOf("/p.jpg"), attendance.photoPathsOlderThan(10_000L))
        assertEquals(1, attendance.deleteOldSynced(10_000L))
        assertEquals(listOf("b"), attendance.recent(10).map { it.id })

        val submissions = database.candidatePhotoSubmissionDao()
        // replaceLocal returns null when employee 7 on site 3 had no earlier submission.
        assertNull(submissions.replaceLocal(CandidatePhotoSubmissionEntity("s1", "7", 3, "/one.jpg", 1L)))
        // A second photo for the same employee replaces the first and hands back its file.
        assertEquals("/one.jpg", submissions.replaceLocal(CandidatePhotoSubmissionEntity("s2", "7", 3, "/two.jpg", 2L)))
        assertEquals(listOf("s2"), submissions.getPending().map { it.submissionId })
        // A permanent failure keeps the row visible through observePending with its failure code;
        // only markUploaded takes it out of getPending.
        submissions.markPermanentFailure("s2", "http_404")
        assertEquals("http_404", submissions.observePending().first().single().failureCode)
        submissions.markUploaded("s2")
        assertEquals(emptyList<String>(), submissions.getPending().map { it.submissionId })
        database.close()
    }
}
