/*
 * Unit checks, without Android, of the sync rules. They cover which enrollment states let the
 * terminal use or re-register its connection, and how an upload's HTTP code and error string pick
 * a disposition. They also cover when a server employee record resets the stored photo, and how
 * the server URLs and the retention cut-off are derived.
 */
package com.syrinor.hrcamnative.sync

import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.data.RetentionPolicy
import com.syrinor.hrcamnative.data.TerminalEnrollmentPolicy
import com.syrinor.hrcamnative.data.TerminalEnrollmentSnapshot
import com.syrinor.hrcamnative.data.TerminalEnrollmentStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncRulesTest {
    @Test
    fun enrollmentIsUsableOnlyWhenApprovedForThisSite() {
        val approved = TerminalEnrollmentSnapshot(siteId = 1, connectionId = "c", status = TerminalEnrollmentStatus.APPROVED)
        assertTrue(TerminalEnrollmentPolicy.canUse(approved, 1))
        assertFalse(TerminalEnrollmentPolicy.canUse(approved, 2))
        // Approved alone is not enough: the snapshot also needs this site's id and a non-empty
        // connection id.
        assertFalse(TerminalEnrollmentPolicy.canUse(approved.copy(connectionId = ""), 1))
        assertFalse(TerminalEnrollmentPolicy.requiresRegistration(approved, 1))
        // A rejected terminal is expected not to register again, while an error or a different
        // site means registering anew.
        assertFalse(TerminalEnrollmentPolicy.requiresRegistration(approved.copy(status = TerminalEnrollmentStatus.REJECTED), 1))
        assertTrue(TerminalEnrollmentPolicy.requiresRegistration(approved.copy(status = TerminalEnrollmentStatus.ERROR), 1))
        assertTrue(TerminalEnrollmentPolicy.requiresRegistration(approved, 2))
        // A status string the client does not know maps to ERROR, which then forces registration.
        assertEquals(TerminalEnrollmentStatus.ERROR, TerminalEnrollmentStatus.fromServer("unknown"))
    }

    @Test
    fun uploadAnswersMapToTheirDisposition() {
        assertEquals(UploadDisposition.SUCCESS, CandidatePhotoUploadPolicy.forHttp(200, null))
        // Pending approval (503) and 429 are retried; signature and revocation errors block; a
        // missing employee is permanent.
        assertEquals(UploadDisposition.RETRY, CandidatePhotoUploadPolicy.forHttp(503, "terminal_pending"))
        assertEquals(UploadDisposition.RETRY, CandidatePhotoUploadPolicy.forHttp(429, null))
        assertEquals(UploadDisposition.BLOCKED, CandidatePhotoUploadPolicy.forHttp(401, "invalid_terminal_signature"))
        assertEquals(UploadDisposition.BLOCKED, CandidatePhotoUploadPolicy.forHttp(403, "terminal_revoked"))
        assertEquals(UploadDisposition.PERMANENT, CandidatePhotoUploadPolicy.forHttp(404, "employee_not_found"))
        assertEquals(TerminalEnrollmentStatus.REVOKED, CandidatePhotoUploadPolicy.enrollmentStatus("terminal_revoked"))
        // Only the revocation gives a status to store; a bad signature blocks uploads but yields
        // none.
        assertNull(CandidatePhotoUploadPolicy.enrollmentStatus("invalid_terminal_signature"))
        assertFalse(CandidatePhotoUploadPolicy.shouldDeleteLocalPhoto(UploadDisposition.BLOCKED))
    }

    @Test
    fun aNewPhotoVersionClearsTheDescriptorsAndKeepsTheRestOtherwise() {
        val existing = EmployeeEntity("7", 1, "Ann", photoVersion = 1, remotePhoto = "a.jpg", localPhotoPath = "/a.jpg",
            faceApiDescriptor = FloatArray(128), faceApiDescriptorPolicyVersion = 2)
        // Same photoVersion (1): a new name still keeps the downloaded file and the descriptor's
        // policy version.
        val same = EmployeeMapper.toEntity(EmployeeDto(7, 1, "Ann B.", "a.jpg", 1), 1, existing)
        assertEquals("/a.jpg", same.localPhotoPath)
        assertEquals(2, same.faceApiDescriptorPolicyVersion)
        // photoVersion rises from 1 to 2, so the local file and descriptor are dropped; the DTO
        // has no site, so the siteId argument 5 is used.
        val changed = EmployeeMapper.toEntity(EmployeeDto(7, null, "Ann", "a.jpg", 2), 5, existing)
        assertNull(changed.localPhotoPath)
        assertNull(changed.faceApiDescriptor)
        assertEquals(5, changed.siteId)
        assertFalse(EmployeeMapper.shouldUpdate(EmployeeDto(7, 1, "Ann", "a.jpg", 1, status = 100), existing))
    }

    @Test
    fun serverAddressAndRetentionCutOff() {
        assertEquals("http://h:1", SyncUrls.normalize(" http://h:1/backend/ "))
        // The base keeps only scheme, host and port (/hrs is dropped), and the colons in lastSync
        // are encoded as %3A.
        assertEquals("http://h:1/cameraObject/api/changes.php?siteId=2&lastSync=2026-01-01T00%3A00%3A00Z",
            SyncUrls.changes("http://h:1/hrs", 2, "2026-01-01T00:00:00Z"))
        // Seven days is 604,800,000 ms, so a now of 1,000,000,000 gives a cut-off of 395,200,000.
        assertEquals(1_000_000_000L - 7L * 24 * 3600 * 1000, RetentionPolicy.cutoffMs(1_000_000_000L))
    }
}
