/*
 * Binds one enrollment job to the view model so that invoking this later hands that job to
 * completeEnrollment.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentJob

internal class EnrollmentFailedCompletion(
    private val model: FaceApiScanViewModel,
    private val job: FaceApiEnrollmentJob,
) {
    suspend operator fun invoke() {
        model.completeEnrollment(job)
    }
}
