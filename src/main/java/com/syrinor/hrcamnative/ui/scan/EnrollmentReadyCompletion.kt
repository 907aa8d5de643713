/*
 * Holds one enrollment job and, when invoked, passes it to the view model's completeEnrollment.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentJob

internal class EnrollmentReadyCompletion(
    private val model: FaceApiScanViewModel,
    private val job: FaceApiEnrollmentJob,
) {
    suspend operator fun invoke() {
        model.completeEnrollment(job)
    }
}
