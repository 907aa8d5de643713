/*
 * Drives AttendanceRecorder with an in-memory list behind its lookup and insert callbacks, so the
 * alternation and duplicate rules run without a database.
 */
package com.syrinor.hrcamnative.attendance

import com.syrinor.hrcamnative.data.AttendanceLogEntity
import com.syrinor.hrcamnative.data.EmployeeEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AttendanceRecorderTest {
    @Test
    fun marksAlternateAndAMarkWithinAMinuteIsADuplicate() = runBlocking {
        val rows = mutableListOf<AttendanceLogEntity>()
        // The lookup returns the latest row for the same employee and site, and that row is what
        // the recorder compares the new mark against.
        val recorder = AttendanceRecorder({ id, site -> rows.lastOrNull { it.employeeId == id && it.siteId == site } }, { rows += it })
        val anna = EmployeeEntity("7", 1, "Анна")
        assertEquals(RecordResult.Recorded(AttendanceType.ENTRY), recorder.record(anna, 1, 0L))
        // 59 s after the entry falls inside the one-minute window and writes nothing; at 61 s the
        // mark is outside it and alternates to EXIT.
        assertEquals(RecordResult.DuplicateIgnored, recorder.record(anna, 1, 59_000L))
        assertEquals(RecordResult.Recorded(AttendanceType.EXIT), recorder.record(anna, 1, 61_000L))
        assertEquals(RecordResult.Recorded(AttendanceType.ENTRY), recorder.record(anna, 1, 200_000L))
        assertEquals(listOf("UNSYNCED"), rows.map { it.syncStatus }.distinct())
        // Three rows, not four, because the duplicate was never inserted.
        assertEquals(3, rows.size)
    }
}
