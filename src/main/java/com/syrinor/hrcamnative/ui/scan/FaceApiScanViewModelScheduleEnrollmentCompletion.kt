/*
 * Completes the enrollment job directly on the calling thread, without switching dispatchers.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentJob

private fun FaceApiScanViewModel.scheduleEnrollmentCompletionBody(
    job: FaceApiEnrollmentJob,
) {
    completeEnrollment(job)
}
