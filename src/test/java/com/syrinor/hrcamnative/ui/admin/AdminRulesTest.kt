/*
 * Unit checks of two admin rules: when the QR mode can be picked and when it can scan, and how the
 * face-api status label follows the descriptor, its source version and the photo.
 */
package com.syrinor.hrcamnative.ui.admin

import com.syrinor.hrcamnative.data.EmployeeEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminRulesTest {
    @Test
    fun qrCanBeChosenAlwaysButScansOnlyWithKeysAndTime() {
        assertTrue(AttendanceModePolicy.availability(hasKeys = false, trustedTime = false).canSelect)
        // Choosing QR is always allowed; scanning needs both keys and trusted time, either alone
        // gives false.
        assertFalse(AttendanceModePolicy.availability(hasKeys = true, trustedTime = false).canScan)
        assertFalse(AttendanceModePolicy.availability(hasKeys = false, trustedTime = true).canScan)
        assertTrue(AttendanceModePolicy.availability(hasKeys = true, trustedTime = true).canScan)
    }

    @Test
    fun faceApiStatusFollowsTheDescriptorOfTheCurrentPhoto() {
        val ready = EmployeeEntity("1", 1, "A", photoVersion = 2, remotePhoto = "a.jpg", faceApiDescriptor = FloatArray(128),
            faceApiDescriptorPolicyVersion = 1, faceApiDescriptorSourceVersion = 2, faceApiDescriptorFailureReason = "face_not_found")
        // A descriptor whose source version equals photoVersion is ready even with an old failure
        // reason stored.
        assertEquals(EmbeddingStatusKind.READY, embeddingStatus(ready).kind)
        assertEquals("⏳ готовится", embeddingStatus(ready.copy(faceApiDescriptorSourceVersion = 1, faceApiDescriptorFailureReason = null)).label)
        // Without a descriptor, the stored failure reason or a missing remote photo picks the
        // label.
        assertEquals("⚠ фото не обработано", embeddingStatus(ready.copy(faceApiDescriptor = null)).label)
        assertEquals("⚠ фото недоступно", embeddingStatus(ready.copy(faceApiDescriptor = null, faceApiDescriptorFailureReason = null, remotePhoto = null)).label)
    }
}
