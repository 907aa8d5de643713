/*
 * Turns an employee record into an admin label and kind for its face-api descriptor. It is ready
 * only when the policy accepts the descriptor and the descriptor's source version equals the
 * current photo version. Otherwise a known failure reason gives a warning.
 */
package com.syrinor.hrcamnative.ui.admin

import com.syrinor.hrcamnative.data.EmployeeEntity
import com.syrinor.hrcamnative.faceapi.FaceApiDescriptorPolicy

data class EmbeddingStatusUi(
    val label: String,
    val kind: EmbeddingStatusKind,
)

fun embeddingStatus(employee: EmployeeEntity): EmbeddingStatusUi {
    return if (
        FaceApiDescriptorPolicy.isCurrent(employee.faceApiDescriptor, employee.faceApiDescriptorPolicyVersion) &&
        employee.faceApiDescriptorSourceVersion == employee.photoVersion
    ) {
        EmbeddingStatusUi("✓ face-api готов", EmbeddingStatusKind.READY)
    } else if (employee.faceApiDescriptorFailureReason == "photo_unavailable") {
        EmbeddingStatusUi("⚠ фото недоступно", EmbeddingStatusKind.WARNING)
    } else if (employee.faceApiDescriptorFailureReason == "face_not_found") {
        EmbeddingStatusUi("⚠ фото не обработано", EmbeddingStatusKind.WARNING)
    } else if (employee.faceApiDescriptorFailureReason == "descriptor_failed") {
        EmbeddingStatusUi("⚠ фото не обработано", EmbeddingStatusKind.WARNING)
    } else {
        // With no recorded failure, a non-blank remote photo is shown as preparing and a missing
        // one as a warning.
        if (!employee.remotePhoto.isNullOrBlank()) {
            EmbeddingStatusUi("⏳ готовится", EmbeddingStatusKind.PREPARING)
        } else {
            EmbeddingStatusUi("⚠ фото недоступно", EmbeddingStatusKind.WARNING)
        }
    }
}
