/*
 * Saves a finished enrollment's face descriptor if it passes the policy check, and otherwise
 * records an "invalid_vector" failure with the current wall-clock time; only then does it complete
 * the job on the state dispatcher.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.faceapi.FaceApiDescriptorPolicy
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentJob
import com.syrinor.hrcamnative.faceapi.FaceApiEvent

import kotlinx.coroutines.withContext

internal suspend fun FaceApiScanViewModel.handleEnrollmentReadyBody(
    event: FaceApiEvent.EnrollmentReady,
    job: FaceApiEnrollmentJob,
) {
    if (FaceApiDescriptorPolicy.isValid(event.descriptor)) {
        runtime.saveFaceApiDescriptor(event.employeeId, event.descriptor, event.sourceVersion)
    } else {
        runtime.markFaceApiDescriptorFailure(event.employeeId, wallClockMs(), "invalid_vector")
    }
    // Only completion switches to stateDispatcher; the save or failure call runs on the caller's
    // context.
    withContext(stateDispatcher) {
        completeEnrollment(job)
    }
}
