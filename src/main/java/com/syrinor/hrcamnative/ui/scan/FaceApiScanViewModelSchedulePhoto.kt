package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.faceapi.FaceApiCommand
import com.syrinor.hrcamnative.faceapi.FaceApiEnrollmentJob

internal fun FaceApiScanViewModel.scheduleEnrollmentPhotoBody(
    job: FaceApiEnrollmentJob,
    photoDataUrl: String,
) {
    // Only send the photo if this job is still the active enrollment.
    if (activeEnrollmentJob == job) {
        // The photo carries this job's employeeId and sourceVersion, which ties it to this
        // enrollment.
        emitCommand(FaceApiCommand.EnrollPhoto(job.employeeId, job.sourceVersion, photoDataUrl))
    }
}
